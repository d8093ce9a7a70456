/*
 * Serializable notice entity whose annotations let SqliteHandleHelper create table TB_NOTICE with
 * an INTEGER primary key column noticeid and a TEXT column content.
 */
package com.mivanix.lms.bean;

import com.mivanix.lms.db.entity.Column;
import com.mivanix.lms.db.entity.Id;
import com.mivanix.lms.db.entity.Table;

import java.io.Serializable;

/**
 * 推送通知
 */
@Table(getTableName = "TB_NOTICE")
public class Notice implements Serializable {

	@Id
	@Column(name = "noticeid", type = "INTEGER")
	private int noticeId;

	@Column(name = "content", type = "TEXT")
	private String content;

	public int getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(int noticeId) {
		this.noticeId = noticeId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
