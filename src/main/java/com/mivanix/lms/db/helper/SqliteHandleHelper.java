/*
 * Builds and runs a CREATE TABLE IF NOT EXISTS statement from an entity class. The table name
 * comes from @Table, every @Column field on the class and its direct superclass becomes a column,
 * and @Id adds the primary key. Fields without @Column are skipped.
 */
package com.mivanix.lms.db.helper;

import android.database.sqlite.SQLiteDatabase;

import com.mivanix.lms.db.entity.Column;
import com.mivanix.lms.db.entity.Id;
import com.mivanix.lms.db.entity.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 根据实体类的注解建表
 */
public class SqliteHandleHelper {

	/** 按 @Table 和各 @Column 字段建表，表已存在时不做处理 */
	public static void createTableByclass(SQLiteDatabase db, Class<?> clazz) {
		// The class must carry @Table. Because of IF NOT EXISTS, an existing table's columns are
		// left untouched.
		String tableName = clazz.getAnnotation(Table.class).getTableName();
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
		boolean first = true;
		for (Field field : joinField(clazz.getDeclaredFields(), clazz.getSuperclass().getDeclaredFields())) {
			Column column = field.getAnnotation(Column.class);
			if (column == null) {
				continue;
			}
			if (!first) {
				sql.append(", ");
			}
			first = false;
			// A field annotated with name "content" and type "TEXT" appends "content TEXT".
			sql.append(column.name()).append(' ').append(columnType(column, field.getType()));
			Id id = field.getAnnotation(Id.class);
			if (id != null) {
				sql.append(" PRIMARY KEY");
				// AUTOINCREMENT is added only when the Id generator is exactly "AUTOINCREMENT".
				if ("AUTOINCREMENT".equals(id.generator())) {
					sql.append(" AUTOINCREMENT");
				}
			}
		}
		db.execSQL(sql.append(")").toString());
	}

	private static String columnType(Column column, Class<?> type) {
		// A non-empty declared type wins. Otherwise int, long and short map to INTEGER, float and
		// double to REAL, byte[] to BLOB, and anything else, such as String or boolean, to TEXT.
		if (column.type().length() > 0) {
			return column.type();
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		return type == byte[].class ? "BLOB" : "TEXT";
	}

	public static List<Field> joinField(Field[] fields, Field[] superFields) {
		// Returns a new list with the class's own fields first, then the superclass fields.
		List<Field> list = new ArrayList<Field>(Arrays.asList(fields));
		list.addAll(Arrays.asList(superFields));
		return list;
	}
}
