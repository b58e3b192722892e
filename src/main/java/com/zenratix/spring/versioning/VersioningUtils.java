/*
 * Static reflection helpers that check classes for marker annotations, render method signatures as
 * readable strings and look up a method by name and parameter types on another class. The
 * signature builders feed the error and debug messages of findDeclaredMethod. Once that lookup
 * finds a match, it also requires the same return type and modifiers, throwing
 * IllegalStateException otherwise.
 */
package com.zenratix.spring.versioning;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;

public final class VersioningUtils {

	private static Log LOG = LogFactory.getLog(VersioningUtils.class);
	
	static boolean isVersionDependentClass(Class<?> clazz) {
		return clazz.isAnnotationPresent(VersionDependentClass.class);
	}
	
	static boolean isVersioned(Class<?> clazz) {
		return clazz.isAnnotationPresent(VersionedClass.class);
	}
	
	/**
	 * Uses the arguments' runtime classes, so a subclass argument yields its own name rather than
	 * the declared parameter type, and a null argument yields "null".
	 */
	static String getMethodSignatureString(String methodName, Object[] methodParameters) {
		return getMethodSignatureString(methodName, getArgumentClasses(methodParameters));
	}
	
	static String getMethodSignatureString(String methodName, Class<?>[] methodParameterTypes) {
		StringBuilder sb = new StringBuilder(methodName);
		sb.append("(");
		// The separator starts empty so it lands only between elements; an empty array gives
		// "foo()".
		String comma="";
		for(Class<?> c:methodParameterTypes) {
			// For example, "foo" with String and null gives "foo(java.lang.String, null)".
			sb.append(comma).append((c == null) ? "null" : c.getName());
			comma=", ";
		}
		sb.append(")");
		return sb.toString();
	}

	static String getMethodSignatureAsString(Method method) {
		String returnType = Void.class.equals(method.getReturnType()) ? "void" : method.getReturnType().getName();
		// Produces text like "public java.lang.String foo(int)", the modifiers rendered by
		// Modifier.toString.
		return new StringBuilder(Modifier.toString(method.getModifiers())).append(" ").append(returnType).append(" ").append(getMethodSignatureString(method.getName(), method.getParameterTypes())).toString();
	}
	
	/**
	 * A null element gives a null class.
	 */
	static Class<?>[] getArgumentClasses(Object[] methodArgs) {
		Class<?>[] argClasses = new Class<?>[methodArgs.length];
		int argIndex=0;
		for(Object arg:methodArgs) {
			argClasses[argIndex++]=(arg == null) ? null : arg.getClass();
		}
		return argClasses;
	}
	
	static Method findDeclaredMethod(Class<?> clazz, Method method, boolean mandatory) {
		// Spring's lookup checks the class's declared methods, including non-public ones, then
		// walks up its superclasses.
		Method declaredMethod = BeanUtils.findDeclaredMethod(clazz, method.getName(), method.getParameterTypes());
		// A missing method throws only when mandatory; otherwise it is logged at debug level and
		// null is returned.
		if(declaredMethod==null) {
			if(mandatory) {
				throw new IllegalStateException(new StringBuilder(clazz.getName()).append(".").append(getMethodSignatureAsString(method)).append(" not found").toString());
			} else {
				if(LOG.isDebugEnabled())LOG.debug(new StringBuilder("findDeclaredMethod ").append(clazz.getName()).append(".").append(getMethodSignatureAsString(method)).append(" not found").toString());
				return null;
			}
		}
		// These checks throw even when mandatory is false, because the method was found but
		// differs.
		if(!method.getReturnType().equals(declaredMethod.getReturnType())) {
			throw new IllegalStateException(new StringBuilder("Mismatch in method return types. Expected ").append(getMethodSignatureAsString(method)).append(", found ").append(getMethodSignatureAsString(declaredMethod)).toString());
		}
		// Modifiers are compared as a whole bit mask, so a differing final or synchronized flag
		// also fails.
		if(method.getModifiers()!=declaredMethod.getModifiers()) {
			throw new IllegalStateException(new StringBuilder("Mismatch in method modifiers on ").append(clazz.getName()).append(". Expected ").append(getMethodSignatureAsString(method)).append(", found ").append(getMethodSignatureAsString(declaredMethod)).toString());
		}
		return declaredMethod;
	}

	
}
