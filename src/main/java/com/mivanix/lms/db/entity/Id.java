/*
 * Runtime-kept field annotation that marks a field as the identifier, with an optional generator
 * string that defaults to empty.
 */
package com.mivanix.lms.db.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {	
	String generator() default "";
}
