/*
 * Generic SQLite DAO that maps an entity class to a table through annotations read by reflection.
 * The constructor finds the entity type from the subclass's generic superclass and takes the table
 * name from @Table. It then gathers the fields of the class and its direct superclass, finds the
 * @Id column and creates the table. insert and delete turn entity fields into ContentValues or
 * where-arguments keyed by @Column name. The db field is shared by all methods and holds whichever
 * database the last getDataBase call returned.
 */
package com.mivanix.lms.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mivanix.lms.db.entity.Column;
import com.mivanix.lms.db.entity.Id;
import com.mivanix.lms.db.entity.Table;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.db.helper.SqliteHandleHelper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 
 * Function: BaseDAO<br/>
 *
 * @param <T>
 * @param <PK>
 */
public class BaseDAO<T extends Serializable, PK extends Serializable> implements IBaseDAO<T, PK> {

	/**
	 * TYPE_CREATE tells createContentValues to leave out an AUTOINCREMENT id, while TYPE_UPDATE
	 * keeps it.
	 */
	protected static final int TYPE_CREATE = 0x0000;
	protected static final int TYPE_UPDATE = 0x0001;

	private LMSSQLiteOpenHelper mHelper;
	private SQLiteDatabase db;

	private Class<T> clazz = null;

	protected String tableName;
	protected String idColumnName;
	/** 
	 * 存T中所有的字段和其在T的父类 
	 */
	private List<Field> allFields;

	@SuppressWarnings("unchecked")
	public BaseDAO(LMSSQLiteOpenHelper mHelper) {
		this.mHelper = mHelper;
		// getClass() is the runtime class, so this needs a subclass that fixes T, as FaqDAO does
		// with BaseDAO<Question, String>, and argument 0 is T. A class whose generic superclass is
		// not parameterized cannot pass this cast.
		clazz = (Class<T>) ((ParameterizedType) super.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		// Without @Table, tableName stays null.
		if (clazz.isAnnotationPresent(Table.class)) {
			Table table = clazz.getAnnotation(Table.class);
			tableName = table.getTableName();
		}
		// Only one superclass level is read, so fields declared further up the hierarchy are not
		// mapped.
		allFields = SqliteHandleHelper.joinField(clazz.getDeclaredFields(), clazz.getSuperclass().getDeclaredFields());
		for (Field f : allFields) {
			if (f.isAnnotationPresent(Id.class)) {
				// An @Id field must also carry @Column, or column is null here. The first @Id
				// field found wins.
				Column column = f.getAnnotation(Column.class);
				idColumnName = column.name();
				break;
			}
		}
		Log.d("info", "clazz:" + clazz + " tableName:" + tableName + " idColumn:" + idColumnName);
		// Runs the helper's onCreate on every construction. Through getDataBase this also sets db,
		// which insert and deleteAll then use.
		createTable();
	}

	/**
	 *  获取数据库的公共方法
	 * @param isReadable 是否是读数据库
	 * @return
	 */
	@Override
	public SQLiteDatabase getDataBase(boolean isReadable) {
		// Each call stores its result in db, replacing whatever database an earlier call left
		// there.
		if (isReadable) {
			db = mHelper.getReadableDatabase();
		} else {
			db = mHelper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * 创建表
	 */
	@Override
	public void createTable() {
		mHelper.onCreate(getDataBase(true));
	}

	/**
	 * 
	 * insert:(插入). <br/>
	 * 
	 * @param T
	 * @return
	 * @see
	 */
	@Override
	public long insert(T entitiy) {
		ContentValues cv;
		try {
			cv = createContentValues(entitiy, TYPE_CREATE);
			// Uses whichever db the last getDataBase call set. The constructor's createTable sets
			// it, so it is non-null here.
			return db.insert(tableName, null, cv);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 
	 * delete:(删除). <br/>
	 * 
	 * @param entity
	 * @return
	 * @see
	 */
	@Override
	public int delete(T entity) {
		db = getDataBase(true);
		StringBuffer buffer = new StringBuffer();
		// Builds "a=?  and b=?" with one placeholder per field, and vals[i] fills placeholder i in
		// the same order. A null field becomes "", which matches only rows whose column holds an
		// empty string, not NULL.
		String[] vals = new String[allFields.size()];
		try {
			for (int i = 0; i < allFields.size(); i++) {
				Field field = allFields.get(i);
				field.setAccessible(true);
				Column mColumn = field.getAnnotation(Column.class);
				buffer.append(mColumn.name() + "=?");
				if (i != allFields.size() - 1) {
					buffer.append("  and ");
				}
				Object o = field.get(entity);
				if (o != null) {
					vals[i] = o.toString();
				} else {
					vals[i] = "";
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return db.delete(tableName, buffer.toString(), vals);
	}

	/**
	 * 
	 * deleteById:(根据Id删除数据). <br/>
	 * 
	 * @param id
	 * @return
	 * @see
	 */
	@Override
	public int deleteById(PK id) {
		db = getDataBase(true);
		String whereClause = "";
		// whereClause stays "" if no field carries @Id.
		String[] whereArgs = { id.toString() };
		for (Field field : allFields) {
			field.setAccessible(true);
			if (field.isAnnotationPresent(Id.class)) {
				Column mColumn = field.getAnnotation(Column.class);
				whereClause = mColumn.name() + "=?";
				break;
			}
		}
		int i = db.delete(tableName, whereClause, whereArgs);
		return i;
	}

	/**
	 * 
	 * deleteAll:(删除所有数据). <br/>
	 * 
	 * @return
	 * @see
	 */
	@Override
	public int deleteAll() {
		// A null where clause removes every row in the table.
		return db.delete(tableName, null, null);
	}

	/**
	 * 
	 * update:(根据ID更新). <br/>
	 * 
	 * @param T entity
	 * @return
	 * @see
	 */
	@Override
	public int update(T entity) {
		return 0;
	}

	/**
	 * 
	 * query:(根据ID查询). <br/>
	 * 
	 * @param id
	 * @return T
	 * @see
	 */
	@Override
	public T query(PK id) {
		return null;
	}

	/**
	 * 
	 * findAll:(查询所有). <br/>
	 * 
	 * @return List<T>
	 * @see
	 */
	@Override
	public List<T> findAll() {
		return null;
	}

	// 转换成ContentValues
	@SuppressWarnings("rawtypes")
	protected ContentValues createContentValues(T entity, int type) throws IllegalArgumentException, IllegalAccessException {
		ContentValues values = new ContentValues();
		// Fields without @Column, and fields whose value is null, are left out of the
		// ContentValues entirely rather than written as NULL.
		for (Field field : allFields) {
			if (field.isAnnotationPresent(Column.class)) {
				Column c = field.getAnnotation(Column.class);
				String columnName = c.name();
				field.setAccessible(true);
				Object val = field.get(entity);
				if (val != null) {
					// On create, a non-null @Id whose generator is "AUTOINCREMENT" is left out of
					// the insert.
					if (field.isAnnotationPresent(Id.class)) {
						Id id = field.getAnnotation(Id.class);
						if (type == TYPE_CREATE && id.generator().equals("AUTOINCREMENT")) {
							continue;
						}
					}
					// Types are compared by exact class, so int and Integer both go to the Integer
					// put. Any type not listed falls through to toString().
					Class fieldType = field.getType();
					if (Integer.TYPE == fieldType || Integer.class == fieldType) {
						values.put(columnName, (Integer) val);
					} else if (String.class == fieldType) {
						values.put(columnName, (String) val);
					} else if (Long.TYPE == fieldType || Long.class == fieldType) {
						values.put(columnName, (Long) val);
					} else if (Float.TYPE == fieldType || Float.class == fieldType) {
						values.put(columnName, (Float) val);
					} else if (Short.TYPE == fieldType || Short.class == fieldType) {
						values.put(columnName, (Short) val);
					} else if (Double.TYPE == fieldType || Double.class == fieldType) {
						values.put(columnName, (Double) val);
					} else if (byte[].class == fieldType) {
						values.put(columnName, (byte[]) val);
					} else if (Date.class == fieldType) {
						// Dates are stored as text in the pattern "yyyy-MM-dd HH:mm:ss", using the
						// device's default time zone.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						values.put(columnName, format.format((Date) val));
					} else {
						values.put(columnName, val.toString());
					}
				}
			}
		}
		return values;
	}

}
