package com.mivanix.lms.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivanix.lms.db.entity.Table;

public class LMSSQLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * All helpers built with the class constructor share this one database file and version.
	 */
	private final static String DB_NAME = "LMS_Lite.db";
	private final static int DB_VERSION = 3;
	private Class<?> modelClazz = null;//数据表对应的JavaBean
	private Context context;

	/**
	 * Only this constructor sets modelClazz, which onCreate and onUpgrade need.
	 */
	public LMSSQLiteOpenHelper(Context context, Class<?> clazz) {
		super(context, DB_NAME, null, DB_VERSION);
		modelClazz = clazz;
	}

	/**
	 * Leaves modelClazz null, so onCreate or onUpgrade through this constructor has no class to
	 * build from.
	 */
	public LMSSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SqliteHandleHelper.createTableByclass(db, modelClazz);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Stays empty if the class lacks @Table.
		String tableName = "";
		if (modelClazz.isAnnotationPresent(Table.class)) {
			Table table = modelClazz.getAnnotation(Table.class);
			tableName = table.getTableName();
		}

		// Drops only this helper's own table, then rebuilds it; rows in it are lost on a version
		// change.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}

}
