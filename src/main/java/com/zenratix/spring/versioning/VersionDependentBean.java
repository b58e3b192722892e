package com.zenratix.spring.versioning;

import java.util.Arrays;

import org.springframework.aop.support.AopUtils;

/**
 * Value type to hold information about a version dependent bean
 */
public final class VersionDependentBean {
	
	/**
	 * Only bean instances wrapped by this class reach these fields; the constructor rejects a null
	 * bean or bean name.
	 */
	private Object bean;
	private String beanName;
	
	/** initialized to true; will be set to false if other versioned beans of same type exist */
	private boolean uniqueForType = true;
	
	VersionDependentBean(Object bean, String beanName) {

		if (beanName == null) {
			throw new NullPointerException("Null beanName arg");
		}
		if (bean == null) {
			throw new NullPointerException("Null bean arg");
		}
		this.beanName = beanName;
		this.bean = bean;
	}
	
	public String[] getImplementedVersions() {
		
		// Requires the target class to carry VersionDependentClass; without it getAnnotation
		// returns null and this throws NullPointerException.
		return getTargetClass().getAnnotation(VersionDependentClass.class).value();
	}
	
	Object getBean() {
		return bean;
	}
	
	public String getBeanName() {
		return beanName;
	}
	
	public Class<?> getTargetClass() {

		return AopUtils.getTargetClass(bean);
	}
	
	/** @return true if dup found */
	boolean checkDuplicateBeanType(VersionDependentBean other) {
		
		boolean matchingType = (getTargetClass().equals(other.getTargetClass()));
		
		// Once a duplicate is seen the flags stay false. Both this instance's flag and the
		// argument's are cleared, so two beans of one class end non-unique in either order.
		uniqueForType &= !matchingType;
		other.uniqueForType &= !matchingType;
		return matchingType;
		
	}
	
	
	public boolean isUniqueForType() {
		return uniqueForType;
	}
	
	/**
	 * Identity is the bean name alone, so a HashSet keeps one entry per name.
	 */
	@Override
	public boolean equals(Object obj) {

		if ((obj != null) && (obj instanceof VersionDependentBean)) {
			VersionDependentBean other = (VersionDependentBean) obj;
			return beanName.equals(other.beanName);
		}
		return false;
	}

	@Override
	public int hashCode() {

		return beanName.hashCode();
	}
	@Override
	public String toString() {

		return new StringBuilder(beanName)
			.append(" [")
			.append(getTargetClass().getName())
			.append(", versions: ")
			.append(Arrays.toString(getImplementedVersions()))
			.append("], uniqueForType=")
			.append(uniqueForType)
			.toString();
	}
	
	/**
	 * The bean name must be the versioned bean name followed by the versions joined with "_". For
	 * "svc" with versions {"1.0","2.0"}, only "svc1.0_2.0" matches; with {"2"}, only "svc2".
	 */
	public boolean isImplementationFor(String versionedBeanName) {
		
		// no need for a case-insensitive compare
		if (!getBeanName().startsWith(versionedBeanName)) {
			return false;
		}
		
		String[] implementedVersions = getImplementedVersions();
				
		if (implementedVersions.length == 1) {
			return getBeanName().equals(new StringBuilder(versionedBeanName).append(implementedVersions[0]).toString());
		}
		
		// for multiple versions, the bean name will end with a concatenation of the versions
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String myVersion : implementedVersions) {
			sb.append(delim).append(myVersion);
			delim = "_";
		}
		return getBeanName().equals(new StringBuilder(versionedBeanName).append(sb.toString()).toString());
		
	}

	/** 
	 * Does this version dependent bean implement the passed version?
	 * @param activeVersion
	 */
	public boolean isImplementingVersion(String activeVersion) {

		for (String myVersion : getImplementedVersions()) {
			if (myVersion.equals(activeVersion)) {
				return true;
			}
		}
		return false;
	}
	
	
	

}
