/*
 * Runtime-kept class annotation that carries a table name; LMSSQLiteOpenHelper.onUpgrade reads
 * getTableName from it to name the table it drops before recreating.
 */
package com.mivanix.lms.db.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {	
	@SuppressWarnings("unused")
	String getTableName() default "";//声明成员方法，设置数据表的名称
}
