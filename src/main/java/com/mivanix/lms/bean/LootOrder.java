/*
 * Holds one public order. GetOrderTask fills it from order JSON through Gson, and the annotated
 * database layer maps it to table TB_LOOTORDER. Only OrderID and DbDelDate carry @Column
 * annotations. Field names keep the JSON key spelling so that Gson can match them.
 */
package com.mivanix.lms.bean;

import com.mivanix.lms.db.entity.Column;
import com.mivanix.lms.db.entity.Id;
import com.mivanix.lms.db.entity.Table;

import java.io.Serializable;

@Table(getTableName = "TB_LOOTORDER")
public class LootOrder implements Serializable
{
    
	private static final long serialVersionUID = 1L;
	
	
    /**
     * Primary key column orderid. GetOrderTask compares incoming OrderID values with the ids read
     * from this table to skip orders already taken.
     */
    @Column(name = "orderid", type = "TEXT")
	@Id
    private String OrderID;
    private String OrderTitle;
    private String IsSas;
    private String CreateTime;
    private String LocationName;
    private String ProvinceName;
    private String CityName;
    private String LocationID;
    /**
     * Stored in column dbdeldate. GetOrderTask does not set this field, so it is filled only if
     * the order JSON has a DbDelDate key.
     */
    @Column(name = "dbdeldate", type = "TEXT")
    private String DbDelDate;
	
	public String getOrderID()
	{
		return OrderID;
	}
	public void setOrderID(String orderID)
	{
		OrderID = orderID;
	}
	public String getOrderTitle()
	{
		return OrderTitle;
	}
	public void setOrderTitle(String orderTitle)
	{
		OrderTitle = orderTitle;
	}
	public String getIsSas()
	{
		return IsSas;
	}
	public void setIsSas(String isSas)
	{
		IsSas = isSas;
	}
	public String getCreateTime()
	{
		return CreateTime;
	}
	public void setCreateTime(String createTime)
	{
		CreateTime = createTime;
	}
	public String getLocationName()
	{
		return LocationName;
	}
	public void setLocationName(String locationName)
	{
		LocationName = locationName;
	}
	public String getProvinceName()
	{
		return ProvinceName;
	}
	public void setProvinceName(String provinceName)
	{
		ProvinceName = provinceName;
	}
	public String getCityName()
	{
		return CityName;
	}
	public void setCityName(String cityName)
	{
		CityName = cityName;
	}
	public String getLocationID()
	{
		return LocationID;
	}
	public void setLocationID(String locationID)
	{
		LocationID = locationID;
	}
	public String getDbDelDate() {
		return DbDelDate;
	}
	public void setDbDelDate(String dbDelDate) {
		DbDelDate = dbDelDate;
	}
}
