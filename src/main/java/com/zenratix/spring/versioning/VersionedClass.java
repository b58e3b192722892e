package com.zenratix.spring.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to identify the superclass of a multi-version dependency.
 * The superclass does not need to declare any methods (but can). This version depencency could
 * be web methods or anything that needs to change across application versions.
 */
@Retention(RetentionPolicy.RUNTIME)       
@Target(ElementType.TYPE)
public @interface VersionedClass {

	
	/**
	 * implementations of the superclass
	 */
	Class<?>[] value();
}
