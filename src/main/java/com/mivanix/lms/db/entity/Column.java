/*
 * Runtime-kept field annotation that names a field's column, with an optional type string and
 * length that default to empty and zero.
 */
package com.mivanix.lms.db.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//设置注解使用的目标位置，设置成成员变量
@Target(ElementType.FIELD)	
//运行时要保留
@Retention(RetentionPolicy.RUNTIME)	
public @interface Column {
	@SuppressWarnings("unused")
	String name();
	String type() default "";
	int getLength() default 0;//constraint:length
}
