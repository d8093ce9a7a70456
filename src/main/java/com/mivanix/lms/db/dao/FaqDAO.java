/*
 * Keeps a record of which online FAQ entries were read. It inserts one row per question id and
 * reads all ids back as a map used as a set.
 */
package com.mivanix.lms.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivanix.lms.bean.Question;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;

import java.util.HashMap;

/**
 * 
 * 常见问题数据库增删改查操作
 * ClassName: FaqDAO <br/>
 *
 */
public class FaqDAO extends BaseDAO<Question, String> {

	/**
	 * Separate from BaseDAO's private db: getReadFaq sets this field, while insert uses the base
	 * class's own.
	 */
	private SQLiteDatabase db;

	public FaqDAO(LMSSQLiteOpenHelper mHelper) {
		super(mHelper);
	}

	/**
	 * 添加已读取的在线文档ID
	 * 
	 * @param questionID
	 */
	public void addReadFaq(String questionID) {
		Question entity = new Question();
		entity.setOnlineQAID(questionID);
		
		super.insert(entity);
	}

	/**
	 * 获取已读取的在线文档ID
	 * 
	 * @return
	 */
	public HashMap<String, String> getReadFaq() {
		HashMap<String, String> templist = new HashMap<String, String>();
		db = getDataBase(false);
		Cursor cursor = db.query(tableName, null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Each id is stored as both key and value, so repeated ids collapse to one entry.
				// An empty table gives an empty map, never null.
				String id = cursor.getString(cursor.getColumnIndex("questionid"));
				templist.put(id, id);
			}
			cursor.close();
			return templist;
		}
		return templist;
	}

}
