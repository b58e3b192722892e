package com.zenratix.spring.versioning;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Value type to hold information about a versioned bean
 */
public final class VersionedBean {
	
	private static Log LOG = LogFactory.getLog(VersionedBean.class);

	private Class<? extends Object> versionedClass;
	private String beanName;
	
	/** initialized to true; will be set to false if other versioned beans of same type exist */
	private boolean uniqueForType = true;
	private Set<VersionDependentBean> versionDependentBeans = new HashSet<VersionDependentBean>();
	private List<Class<?>> dependentClasses;
	
	VersionedBean(String beanName, Class<?> versionedClass, boolean uniqueForType) {

		if (beanName == null) {
			throw new NullPointerException("Null beanName arg");
		}
		if (versionedClass == null) {
			throw new NullPointerException("Null versionedClass arg");
		}
		this.beanName = beanName;
		this.versionedClass = versionedClass;
		this.uniqueForType = uniqueForType;
		// Requires versionedClass to carry VersionedClass. The expected dependent classes are
		// fixed here.
		dependentClasses = Arrays.asList(versionedClass.getAnnotation(VersionedClass.class).value());
	}

	/**
	 * @return true if dup found
	 */
	boolean checkDuplicateBeanType(Class<?> otherBeanType) {
		
		boolean matchingType = (versionedClass.equals(otherBeanType));
		uniqueForType &= !matchingType;
		return matchingType;
	}

	boolean addIfDependent(VersionDependentBean versionDependentBean) {
		
		if (versionDependentBean == null) {
			throw new NullPointerException("Null bean arg");
		}
		
		// A dependent attaches only if its class is listed in VersionedClass. In addition, either
		// both beans are unique for their type, or the dependent's name is this bean name plus its
		// versions. For "svc" and "svcB" of one class, "svc1.0" attaches only to "svc".
		boolean shouldBeAdded = dependentClasses.contains(versionDependentBean.getTargetClass())
				&& ((uniqueForType && versionDependentBean.isUniqueForType()) ||
					versionDependentBean.isImplementationFor(beanName));
		
		if (shouldBeAdded) {
			
			String implementedVersions[] = versionDependentBean.getImplementedVersions();
			// No version may be implemented twice for one versioned bean. getBeanForVersion
			// returns the first match from an unordered set, so a duplicate would pick a bean at
			// random.
			for (VersionDependentBean registeredBean : versionDependentBeans) {
				for (String implementedVersion : implementedVersions) {
					if (registeredBean.isImplementingVersion(implementedVersion)) {
						throw new IllegalStateException(new StringBuilder("version implemented in multiple beans: ")
						.append(registeredBean)
						.append(" and ")
						.append(versionDependentBean)
						.toString());
					}
				}
			}
			versionDependentBeans.add(versionDependentBean);
		}
		
		return shouldBeAdded;
	}

	/**
	 * does this bean have a properly formatted bean type and versioned DI properties.
	 * NOTE: a subType implementation does not need to override all methods. Here we can
	 * run detailed checks for both our versioned beans AND its dependent version beans. 
	 */
	void validate() {
		
		// Missing dependents are only logged; startup continues.
		if (dependentClasses.size() > versionDependentBeans.size()) {
		
			String comma = "";
			StringBuilder sb = new StringBuilder("VersionedClass ");
			sb.append(versionedClass.getName()).append(" is missing dependent beans for ");
			for (Class<?> dependentClass : dependentClasses) {
				boolean found = false;
				for (VersionDependentBean vdb : versionDependentBeans) {
					if (dependentClass.equals(vdb.getTargetClass())) {
						found = true;
						break;
					}
				}
				if (!found) {
					sb.append(comma).append(dependentClass.getName());
					comma = ", "; 
				}
			}
			LOG.info(sb.toString());
		}
		
		Method expectedMethods[] = versionedClass.getDeclaredMethods();
		boolean mandatoryMethods;
		
		/* we don't examine inherited methods including java.lang.Object because
		 * it is common for versioned class implementations to not override the super class
		 * implementation because they don't need to, but we need to know that it is being
		 * called (or fail).
		 * 
		 * we iterate over beans, which means that versionedClass must be concrete, but
		 * we examine all declared methods (not just public/protected) because we
		 * want to include package protected classes/interfaces
		 */
		for (VersionDependentBean vdb : versionDependentBeans) {
			
			Class<?> dependentClass = vdb.getTargetClass();
			mandatoryMethods = isFullyImplementedVersion(dependentClass);
			for (Method method : expectedMethods) {
				
				// Private and static methods cannot be overridden, so they are not checked.
				if (!Modifier.isPrivate(method.getModifiers()) &&
						!Modifier.isStatic(method.getModifiers())) {
					
					// The mandatory flag comes from the dependent's fullyImplemented attribute.
					VersioningUtils.findDeclaredMethod(dependentClass, method, mandatoryMethods);
				}
			}
		}
	}
	
	/** @return true if no other versioned bean of the same type exists */
	boolean isUniqueForType() {
		return uniqueForType;
	}
	
	String getBeanName() {
		return beanName;
	}
	
	Class<?> getVersionedClass() {
		return versionedClass;
	}
	
	/**
	 * At most one dependent matches, as addIfDependent enforces. Null means the default
	 * implementation runs.
	 */
	Object getBeanForVersion(String activeVersion) {
		
		for (VersionDependentBean versionDependentBean : versionDependentBeans) {
			if (versionDependentBean.isImplementingVersion(activeVersion)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("getBeanForVersion returning ").append(versionDependentBean).toString());
				}
				return versionDependentBean.getBean();
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("No version dependent bean found for ")
			.append(toString())
			.append(" with version ")
			.append(activeVersion)
			.toString());
		}
		return null;
	}
	
	
	/**
	 * Equality uses class and bean name, and hashCode combines the same two fields.
	 */
	@Override
	public boolean equals(Object obj) {

		if ((obj != null) && (obj instanceof VersionedBean)) {
			VersionedBean other = (VersionedBean) obj;
			if (versionedClass.equals(other.versionedClass) &&
					beanName.equals(other.beanName)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {

		return (31 * versionedClass.hashCode()) + beanName.hashCode();
	}
	@Override
	public String toString() {

		return new StringBuilder(beanName)
			.append(" [")
			.append(versionedClass.getName())
			.append("], uniqueForType=")
			.append(uniqueForType)
			.toString();
	}

	private static boolean isFullyImplementedVersion(Class<?> clazz) {
		
		return clazz.getAnnotation(VersionDependentClass.class).fullyImplemented();
	}
}
