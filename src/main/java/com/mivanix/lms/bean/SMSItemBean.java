/*
 * Read-only SMS template holding a type id and its text content.
 */
package com.mivanix.lms.bean;

/**
 * 短信模板，字段名与服务器 JSON 的键一致。
 */
public class SMSItemBean {
	private int TypeId;
	private String Content;

	public int getTypeId() {
		return TypeId;
	}

	public String getContent() {
		return Content;
	}
}
