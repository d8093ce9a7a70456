/*
 * Holds one online FAQ question together with its reply, stored in table TB_QUESTION under the key
 * column questionid, which is taken from OnlineQAID. The capitalized fields keep the spelling of
 * their data keys. The three lowercase fields are faqType, itemTime and itemType. Only OnlineQAID
 * carries a @Column annotation.
 */
package com.mivanix.lms.bean;

import com.mivanix.lms.db.entity.Column;
import com.mivanix.lms.db.entity.Id;
import com.mivanix.lms.db.entity.Table;

import java.io.Serializable;

@Table(getTableName = "TB_QUESTION")
public class Question implements Serializable {

    private static final long serialVersionUID = 1L;

    public String getOnlineQAID() {
        return OnlineQAID;
    }

    public void setOnlineQAID(String onlineQAID) {
        OnlineQAID = onlineQAID;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getLocationInfo() {
        return LocationInfo;
    }

    public void setLocationInfo(String locationInfo) {
        LocationInfo = locationInfo;
    }

    public String getCarSerialName() {
        return CarSerialName;
    }

    public void setCarSerialName(String carSerialName) {
        CarSerialName = carSerialName;
    }

    public String getOnlineQAContent() {
        return OnlineQAContent;
    }

    public void setOnlineQAContent(String onlineQAContent) {
        OnlineQAContent = onlineQAContent;
    }

    /**
     * Named with get rather than is, even though the field is a boolean.
     */
    public boolean getIsDealOnLineQA() {
        return IsDealOnLineQA;
    }

    public void setIsDealOnLineQA(boolean isDealOnLineQA) {
        IsDealOnLineQA = isDealOnLineQA;
    }

    public String getOnlineQACreateTime() {
        return OnlineQACreateTime;
    }

    public void setOnlineQACreateTime(String onlineQACreateTime) {
        OnlineQACreateTime = onlineQACreateTime;
    }

    public String getUserMobile() {
        return UserMobile;
    }

    public void setUserMobile(String userMobile) {
        UserMobile = userMobile;
    }

    public String getCarSubBrandID() {
        return CarSubBrandID;
    }

    public void setCarSubBrandID(String carSubBrandID) {
        CarSubBrandID = carSubBrandID;
    }

    public String getOnLineQAReplayContent() {
        return OnLineQAReplayContent;
    }

    public void setOnLineQAReplayContent(String onLineQAReplayContent) {
        OnLineQAReplayContent = onLineQAReplayContent;
    }

    public String getOnLineQaReplayUpdateTime() {
        return OnLineQaReplayUpdateTime;
    }

    public void setOnLineQaReplayUpdateTime(String onLineQaReplayUpdateTime) {
        OnLineQaReplayUpdateTime = onLineQaReplayUpdateTime;
    }

    public int getFaqType() {
        return faqType;
    }

    public void setFaqType(int faqType) {
        this.faqType = faqType;
    }

    public String getItemTime() {
        return itemTime;
    }

    public void setItemTime(String itemTime) {
        this.itemTime = itemTime;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * Primary key stored as TEXT in column questionid.
     */
    @Column(name = "questionid", type = "TEXT")
    @Id
    private String OnlineQAID;
    private String UserID;
    private String UserName;
    private String UserMobile;
    private String LocationInfo;
    private String CarSerialName;
    private String OnlineQAContent;
    private String OnlineQACreateTime;
    /**
     * A primitive boolean, so it reads false until it is set.
     */
    private boolean IsDealOnLineQA;
    private String CarSubBrandID;
    private String OnLineQAReplayContent;
    private String OnLineQaReplayUpdateTime;
    /**
     * A primitive int, so it is 0 unless set.
     */
    private int faqType;
    private String itemTime;
    /**
     * Starts at 1, unlike faqType, which starts at 0.
     */
    private int itemType = 1;

}
