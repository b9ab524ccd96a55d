/*
 * Runtime field marker naming the JSON key whose array value belongs to the field.
 */
package org.alralix.annomation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON 中对应数组的键
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSONArrayKey {

	/**
	 * Has no default, so each use must give the key.
	 */
	String key();
}
