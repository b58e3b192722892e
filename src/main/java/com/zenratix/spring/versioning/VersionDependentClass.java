package com.zenratix.spring.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to identify a concrete class representing a multi-version dependency.
 * The version and class relationship is verified at application start
 * up.
 */
@Retention(RetentionPolicy.RUNTIME)       
@Target(ElementType.TYPE)
public @interface VersionDependentClass {

	
	/**
	 * possible versions implemented by this class
	 */
	String[] value();
	
	
	/**
	 * true if this class has overridden all methods contained on the
	 * versioned super class. Subclasses are not required to override
	 * all methods.
	 */
	boolean fullyImplemented() default true;
}
