/*
 * Stand-in for the broker framework's member annotation (the framework can't be had here).
 * Marks a task member that the task config sets, by elementName or else the field name.
 */
package com.telvolin.broker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MemberField {
	String elementName() default "";

	boolean nullable() default true;

	int type() default 0;
}
