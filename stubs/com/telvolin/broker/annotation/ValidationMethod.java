/*
 * Stand-in for the broker framework's validation annotation (the framework can't be had here).
 * The loader calls each marked method after the members are set, superclass first.
 */
package com.telvolin.broker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidationMethod {
}
