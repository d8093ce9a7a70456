/*
 * Holds the view type, car id, image URL and name for one entry of a car-type selection list. The
 * logo URL and logo name are grouped in a CarT object.
 */
package com.mivanix.lms.bean;

public class CarTypeSelectBean {
	 private int m_viewType ;
     private String m_CarID ;
     private String m_CarimgURL ; 
     private String m_Name ; 
     private CarT m_CarT ;
     /**
      * The getters return null or 0 until this is called. Each call also replaces m_CarT with a
      * new CarT.
      */
     public void InitCarTypeSelectBean(int _viewType,String _CarLogoUrl,String _LogoName, String _CarID,String _CarimgURL,String _Name){
    	 m_viewType = _viewType ;
    	 m_CarID = _CarID ;
    	 m_CarimgURL = _CarimgURL ; 
    	 m_Name = _Name ;
    	 m_CarT = new CarT() ;
    	 m_CarT.m_LogoName = _LogoName ;
    	 m_CarT.m_CarLogoUrl = _CarLogoUrl ;
    	 
     }
    public int getViewType(){ return m_viewType ; } ;
    public String getCarID() { return m_CarID ; }
    public String getCarimgURL(){ return m_CarimgURL ; }
    public String getName(){ return m_Name ; }
    public CarT get_CarT() { return m_CarT ; }
    /**
     * CarT is a non-static inner class, so each instance is tied to its enclosing bean.
     */
    public class CarT{
    	public String m_CarLogoUrl ;
        public String m_LogoName ;
    } ;
 
}
