/*
 * Reads stored notices ordered by noticeId: either all of them in ascending order, or only the one
 * with the highest id.
 */
package com.mivanix.lms.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivanix.lms.bean.Notice;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 通知数据库增删改查操作
 * ClassName: NoticeDAO <br/>
 *
 */
public class NoticeDAO extends BaseDAO<Notice, Integer> {
	
	private SQLiteDatabase db;
	
	
	public NoticeDAO(LMSSQLiteOpenHelper mHelper) {
		super(mHelper);
	}

	/**
	 * 
	 * findAll:查询所有通知. <br/>
	 * 
	 * @return
	 * @see
	 */
	@Override
	public List<Notice> findAll() {
		db = getDataBase(false);
		List<Notice> list = null;
		// SQLite column names are not case sensitive, so "noticeId" in the sort matches the
		// noticeid column read below.
		Cursor cursor = db.query(tableName, null, null, null, null, null,
				"noticeId ASC");
		if (cursor != null) {
			list = new ArrayList<Notice>();
			while (cursor.moveToNext()) {
				Notice n = new Notice();
				n.setNoticeId(cursor.getInt(cursor
						.getColumnIndex("noticeid")));
				n.setContent(cursor.getString(cursor.getColumnIndex("content")));
				list.add(n);
			}
			cursor.close();
			return list;
		}
		return list;
	}

	/**
	 * 
	 * findLatestNotice:查询最后一条通知. <br/>
	 * 
	 * @return
	 * @see
	 */
	public Notice findLatestNotice() {
		db = getDataBase(false);
		Notice notice = null;
		// Sorting in descending order and taking the first row gives the notice with the largest
		// noticeId. An empty table leaves notice null.
		Cursor cursor = db.query(tableName, null, null, null, null, null,
				"noticeId DESC");
		if(cursor.moveToFirst()) {
			notice = new Notice();
			notice.setNoticeId(cursor.getInt(cursor
					.getColumnIndex("noticeid")));
			notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
		}
		// The cursor is closed whether or not a row was found.
		cursor.close();
		return notice;
	}

}
