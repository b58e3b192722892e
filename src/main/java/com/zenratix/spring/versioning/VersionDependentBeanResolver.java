/*
 * Gathers versioned and version dependent beans as Spring finishes initializing each one, links
 * them once the context is refreshed, and at call time returns the dependent bean that implements
 * the thread's active version. checkForVersioningAwareBean has to see every bean before
 * onContextRefresh, because linking reads the two registries those calls fill. On refresh,
 * versioned beans the context doesn't name, or that are prototypes, are dropped. Then each
 * dependent bean is offered to every remaining versioned bean, and each versioned bean is
 * validated. getVersionDependentBean returns null whenever no alternative applies, so the caller
 * falls back to the default code.
 */
package com.zenratix.spring.versioning;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;

/**
 * Collaborator to find the correct proxy for a versioned class.
 */
public final class VersionDependentBeanResolver {

	private static Log LOG = LogFactory.getLog(VersionDependentBeanResolver.class);

	private ApplicationContext context;
	private Set<VersionDependentBean> versionDependentBeanSet = new HashSet<VersionDependentBean>();
	/**
	 * Keyed by the bean object as it was passed to checkForVersioningAwareBean, so a lookup has to
	 * pass that same object; registering the same object again replaces its entry.
	 */
	private Map<Object, VersionedBean> versionedBeanMap = new HashMap<Object, VersionedBean>();


	VersionDependentBeanResolver() {
	}

	void checkForVersioningAwareBean(Object bean, String beanName) {

		// get the raw type info from AOP proxy
		// (supports cglib and jdk proxy of a version dependent class)
		Class<?> targetClass = AopUtils.getTargetClass(bean);

		// Throws for a class with both annotations or with an empty annotation value, and returns
		// false when neither annotation is present, so plain beans are skipped.
		if(isValidVersionClass(targetClass)) {
			// caution: versioned classes are also implementations...
			if (VersioningUtils.isVersioned(targetClass)) {
				registerVersionedBean(targetClass, bean, beanName);
			}
			else {
				registerVersionDependentBean(bean, beanName);
			}
		}

	}

	private void registerVersionedBean(Class<?> targetClass, Object bean, String beanName) {

		// Each earlier versioned bean of the same class loses its uniqueness here. Example: a
		// third bean of class A finds two matches, so it is created with uniqueForType false, and
		// the first two have already been cleared.
		int matchingTypeCount = 0;
		for (VersionedBean versionedBean : versionedBeanMap.values()) {
			if (versionedBean.checkDuplicateBeanType(targetClass)) {
				matchingTypeCount++;
			}
		}

		VersionedBean versionedBean = new VersionedBean(beanName, targetClass, (matchingTypeCount == 0));
		versionedBeanMap.put(bean, versionedBean);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("registered ").append(versionedBean).append(" for bean ").append(bean).toString());
		}
	}

	private void registerVersionDependentBean(Object bean, String beanName) {

		VersionDependentBean newBean = new VersionDependentBean(bean, beanName);

		// Each earlier dependent bean with the same target class loses its uniqueness, and so does
		// the new bean. The new bean is added afterwards, so it is never compared with itself.
		for (VersionDependentBean registeredBean : versionDependentBeanSet) {

			registeredBean.checkDuplicateBeanType(newBean);

		}	
		versionDependentBeanSet.add(newBean);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("registered version dependent bean ").append(newBean).toString());
		}
	}

	public void onContextRefresh(ApplicationContext context) {

		// Stored before validation, because validateVersionedBeans queries this context.
		this.context = context;
		validateVersionedBeans();
		attachVersionDependentBeans();
	}

	private void validateVersionedBeans() {

		// Invalid keys are collected and removed after the loop, because removing from the map
		// while iterating its keySet would throw ConcurrentModificationException.
		Set<Object> invalidVersionedBeans = new HashSet<Object>();

		for (Object bean : versionedBeanMap.keySet()) {
			VersionedBean versionedBean = versionedBeanMap.get(bean);
			if (!context.containsBean(versionedBean.getBeanName())) {
				LOG.info(versionedBean + " was not found in the application context and will be ignored for versioning purposes. "
						+ "Is it declared as an inner bean?");
				invalidVersionedBeans.add(bean);
			}
			// prototype beans cannot be mapped to a single versioned bean instance
			else if (context.isPrototype(versionedBean.getBeanName())) {
				LOG.info(versionedBean + " is a prototype bean and will be ignored for versioning purposes.");
				invalidVersionedBeans.add(bean);
			}
		}

		if (!invalidVersionedBeans.isEmpty()) {
			for (Object beanToBeRemoved : invalidVersionedBeans) {
				versionedBeanMap.remove(beanToBeRemoved);
			}
		}
	}

	private void attachVersionDependentBeans() {

		// A dependent bean may attach to several versioned beans. addIfDependent throws
		// IllegalStateException when two of one versioned bean's dependents share a version.
		for (VersionDependentBean versionDependentBean : versionDependentBeanSet) {

			for (VersionedBean versionedBean : versionedBeanMap.values()) {
				if (versionedBean.addIfDependent(versionDependentBean)) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuilder("attached ").append(versionDependentBean).append(" to ").append(versionedBean).toString());
					}
				}
			}
		}
		// Runs only after all attachments, so the missing-dependent check sees the complete set.
		for (VersionedBean versionedBean : versionedBeanMap.values()) {
			versionedBean.validate();
		}
	}

	Object getVersionDependentBean(Object bean, Class<?> versionedClass, String activeVersion) {

		// runtime safeguard against versions not configured within VersionHolder
		if (!VersionHolder.getInstance().isKnownVersion(activeVersion)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("Version ")
				.append(activeVersion)
				.append(" not configured within VersionHolder and will be ignored for versioning purposes.")
				.toString());
			}
			return null;
		}
		
		// Null when the bean was never registered or was removed during refresh validation.
		VersionedBean versionedBean = versionedBeanMap.get(bean);
		if (versionedBean == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("No versioned bean for ")
				.append(bean)
				.append(" was registered within the application context.")
				.append(" Will be ignored for versioning purposes.")
				.toString());
			}
			return null;
		}
		return versionedBean.getBeanForVersion(activeVersion);
	}

	private boolean isValidVersionClass(Class<?> clazz) {

		boolean isVersioned = VersioningUtils.isVersioned(clazz);
		boolean isVersionImplementation = VersioningUtils.isVersionDependentClass(clazz);

		if (isVersioned && isVersionImplementation) {
			throw new IllegalStateException(new StringBuilder(clazz.getName()).append(" implements mutually exclusive versioning annotations.").toString());
		}

		if (isVersionImplementation) {
			String[] implementedVersions = clazz.getAnnotation(VersionDependentClass.class).value();
			// An empty version list is rejected. Each version must match VersionHolder's letters,
			// digits and periods pattern, so "2.1" passes and "2_1" throws.
			if (implementedVersions.length == 0) {
				throw new IllegalArgumentException(new StringBuilder(clazz.getName()).append(" defines no versions").toString());
			}
			for (String implementedVersion : implementedVersions) {
				if (!VersionHolder.getInstance().isValidVersionFormat(implementedVersion)) {
					throw new IllegalStateException(new StringBuilder(clazz.getName()).append(" contains invalid version ").append(implementedVersion).toString());
				}
			}
		}
		else if (isVersioned) {
			// A versioned class must list at least one implementation class.
			if (clazz.getAnnotation(VersionedClass.class).value().length == 0) {
				throw new IllegalArgumentException(new StringBuilder(clazz.getName()).append(" defines no version dependent implementations").toString());
			}
		}

		if (!isVersioned && !isVersionImplementation) {
			return false;
		}
		return true;
	}


}
