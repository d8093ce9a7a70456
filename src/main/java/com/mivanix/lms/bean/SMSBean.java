/*
 * Holds one SMS record tied to a lead: the mobile number, lead id and type, dealer and user ids,
 * and a list of SMSItemBean entries.
 */
package com.mivanix.lms.bean;

import java.util.List;

public class SMSBean {
    private String Mobile;
    private String LeadId;
    private String LeadType;
    private String DealerId;
    private String UserId;
    private List<SMSItemBean> SmsList;

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public String getLeadId() {
        return LeadId;
    }

    public void setLeadId(String leadId) {
        LeadId = leadId;
    }

    public String getLeadType() {
        return LeadType;
    }

    public void setLeadType(String leadType) {
        LeadType = leadType;
    }

    public String getDealerId() {
        return DealerId;
    }

    public void setDealerId(String dealerId) {
        DealerId = dealerId;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it also changes this bean.
     */
    public List<SMSItemBean> getSmsList() {
        return SmsList;
    }

    /**
     * Stores the given list reference as it is, without copying.
     */
    public void setSmsList(List<SMSItemBean> smsList) {
        SmsList = smsList;
    }
}
