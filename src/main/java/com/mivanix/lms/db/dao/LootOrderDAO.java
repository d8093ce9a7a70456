/*
 * Tracks grabbed order ids together with a deletion date. The ids can be listed, loaded as
 * LootOrder objects, or purged once their date has passed. findLootOrderIds and findAll scan the
 * whole table, and deleteLootOrder removes rows by comparing dates in SQL.
 */
package com.mivanix.lms.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivanix.lms.bean.LootOrder;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 抢单数据库增删改查操作
 * ClassName: LootOrderDAO <br/>
 *
 */
public class LootOrderDAO extends BaseDAO<LootOrder, String> {

	private SQLiteDatabase db;

	public LootOrderDAO(LMSSQLiteOpenHelper mHelper) {
		super(mHelper);
	}

	/**
	 * 获取订单ID列表
	 * 
	 * @return
	 */
	public List<String> findLootOrderIds() {
		db = getDataBase(false);
		// list stays null only if the query gives a null cursor. An empty table yields an empty
		// list.
		List<String> list = null;
		Cursor cursor = db.query(tableName, null, null, null, null, null, null);
		if (cursor != null) {
			list = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String orderID = cursor.getString(cursor.getColumnIndex("orderid"));
				list.add(orderID);
			}
			cursor.close();
			return list;
		}
		return list;
	}

	@Override
	public List<LootOrder> findAll() {
		db = getDataBase(false);
		List<LootOrder> list = null;
		Cursor cursor = db.query(tableName, null, null, null, null, null, null);
		if (cursor != null) {
			list = new ArrayList<LootOrder>();
			while (cursor.moveToNext()) {
				String orderID = cursor.getString(cursor.getColumnIndex("orderid"));
				String dbDelDate = cursor.getString(cursor.getColumnIndex("dbdeldate"));
				LootOrder mLootOrder = new LootOrder();
				mLootOrder.setOrderID(orderID);
				mLootOrder.setDbDelDate(dbDelDate);
				list.add(mLootOrder);
			}
			cursor.close();
			return list;
		}
		return list;
	}

	/**
	 * 删除过期的订单ID
	 * 
	 * @param dbDelDate
	 */
	public void deleteLootOrder(String dbDelDate) {
		db = getDataBase(true);
		// SQLite's date() reduces both sides to a calendar day, so a row dated on the given day is
		// also deleted. A value date() cannot parse gives NULL, the comparison is not true, and
		// that row stays.
		String sql = "delete from " + tableName + " where date(dbdeldate) <= date(?)";
		db.execSQL(sql, new Object[] { dbDelDate });
	}

	/**
	 * 添加订单ID和删除日期到抢单标识表
	 * 
	 * @param orderID
	 * @param dbDelDate
	 */
	public void addLootOrder(String orderID, String dbDelDate) {
		// Only orderID and dbDelDate are set, and insert writes just the non-null @Column fields.
		LootOrder entity = new LootOrder();
		entity.setOrderID(orderID);
		entity.setDbDelDate(dbDelDate);
		super.insert(entity);
	}

}
