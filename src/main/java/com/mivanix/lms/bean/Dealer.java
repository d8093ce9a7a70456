/*
 * Holds the logged-in dealer account: the token key and value, user and dealer ids, the dealer
 * name, ShowVCode and the password. ReLoginTask passes it to NativeLoginUtil.setLoginPreference
 * after a successful re-login.
 */
package com.mivanix.lms.bean;

/**
 * 经销商
 */
public class Dealer {
	private String TokenKey;
	private String TokenValue;
	private String UserId;
	private String DealerId;
	private String DealerName;
	private String ShowVCode;
	private String DealerPwd;

	@Override
	public String toString() {
		// ShowVCode and DealerPwd are left out of this text, while both token fields are included.
		return "Dealer [tokenKey=" + TokenKey + ", tokenValue=" + TokenValue + ", userId=" + UserId + ", dealerId=" + DealerId + ", dealerName=" + DealerName + "]";
	}

	public String getTokenKey() {
		return TokenKey;
	}

	public void setTokenKey(String tokenKey) {
		TokenKey = tokenKey;
	}

	public String getTokenValue() {
		return TokenValue;
	}

	public void setTokenValue(String tokenValue) {
		TokenValue = tokenValue;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}

	public String getDealerId() {
		return DealerId;
	}

	public void setDealerId(String dealerId) {
		DealerId = dealerId;
	}

	public String getDealerName() {
		return DealerName;
	}

	public void setDealerName(String dealerName) {
		DealerName = dealerName;
	}

	public String getShowVCode() {
		return ShowVCode;
	}

	public void setShowVCode(String showVCode) {
		ShowVCode = showVCode;
	}

	public String getDealerPwd() {
		return DealerPwd;
	}

	public void setDealerPwd(String dealerPwd) {
		DealerPwd = dealerPwd;
	}
}
