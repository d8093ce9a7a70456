/*
 * Holds one title-menu entry as four plain string properties, each read and written through its
 * own getter and setter with no checks or defaults.
 */
package com.mivanix.lms.util;

/**
 * 标题菜单项
 */
public class TitleMenuBean {
	private String id;
	private String typeid;
	private String name;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
