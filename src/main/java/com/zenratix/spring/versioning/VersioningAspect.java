package com.zenratix.spring.versioning;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Aspect for intercepting {@link VersionedClass} beans and dispatching calls to the appropriate version dependent (proxy) bean.
 * <p/>
 * There should be a single instance of this interceptor in the spring container. An annotation based
 * pointcut is used in conjunction with within(). The execution is lightweight when
 * the active version is the default version.
 * <p/>
 * This class is used by the application versioning framework and is unlikely
 * to be used by our customers
 */
@Aspect
public final class VersioningAspect implements ApplicationListener, BeanPostProcessor {

	private static Log LOG = LogFactory.getLog(VersioningAspect.class);

	/** count of this interceptor within the spring container, used to warn about multiple instances */
	private static int instanceCount = 0;
	
	/**
	 * delegate to acquire versioned bean information.
	 */
	private VersionDependentBeanResolver versionedClassResolver = new VersionDependentBeanResolver();
	
	
	public VersioningAspect() {
		
		instanceCount++;
		if (instanceCount > 1) {
			LOG.warn(new StringBuilder().append(instanceCount).append(" instances of versioning interceptor created in context. There should only be one instance")
					.toString());
		}
	}
	
	//-----------------------------------------------------------------------------------------   
	// BEAN POST PROCESSOR
	//-----------------------------------------------------------------------------------------   

	/**
	 * attempt to add bean to Version Dependent Beans registry.
	 */
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {

		// Records the bean and returns it unchanged. The object passed here becomes the resolver's
		// lookup key.
		versionedClassResolver.checkForVersioningAwareBean(bean, beanName);
		return bean;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {

		return bean;
	}

	//-----------------------------------------------------------------------------------------   
	// APPLICATION LISTENER
	//-----------------------------------------------------------------------------------------   

	@Override
	public void onApplicationEvent(ApplicationEvent event) {

		// Every singleton is initialized and registered by the time this event fires, so
		// validation sees all beans. The counter is reset so that a later context does not warn
		// about earlier instances.
		if (event instanceof ContextRefreshedEvent) {
			// reset here so the count is only relevant during spring's application context init.
			instanceCount = 0;
			versionedClassResolver.onContextRefresh(((ContextRefreshedEvent)event).getApplicationContext());
		}
		
	}

	//-----------------------------------------------------------------------------------------   
	// METHOD INTERCEPTOR
	//-----------------------------------------------------------------------------------------   

	@Around("within (@VersionedClass *)")
	public Object executeWithVersion(ProceedingJoinPoint joinPoint) throws Throwable {

		if (LOG.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("executeWithVersion intercepted ");
			sb.append(joinPoint.getTarget().getClass().getName());
			sb.append(".").append(VersioningUtils.getMethodSignatureString(
					joinPoint.getSignature().getName(),
					joinPoint.getArgs()));
			LOG.debug(sb.toString());
		}

		// With no version set on this thread, the call proceeds without a lookup.
		if (VersionHolder.getInstance().isDefaultVersionActive()) {
			return joinPoint.proceed();
		}

		// The lookup uses the proxy from getThis, so it must be the same object that was
		// registered after initialization.
		Object bean = versionedClassResolver.getVersionDependentBean(
				joinPoint.getThis(),
				joinPoint.getTarget().getClass(),
				VersionHolder.getInstance().getActiveVersion());

		// No dependent bean for this version means the default implementation runs.
		if (bean == null) {
			return joinPoint.proceed();
		}

		Object[] args = joinPoint.getArgs();
		Method method = getMethodToExecute(
				bean.getClass(),
				joinPoint.getSignature(),
				args);

		if (method == null) {
			return joinPoint.proceed();
		}

		try {
			return method.invoke(bean, args);
		}
		catch (InvocationTargetException e) {
			// rethrow the exception thrown by the invoked method itself
			throw e.getCause();
		}
	}

	/**
	 * lookup method on version dependent class.
	 * @param dependentClass
	 * @param signature
	 * @param methodArgs
	 * @return null if not found
	 */
	private Method getMethodToExecute(Class<?> dependentClass,
			Signature signature,
			Object[] methodArgs) {

		// Looked up by name and by the declared parameter types of the intercepted method, so
		// primitive, interface and null arguments match. When nothing is found, null is returned
		// and the default method runs.
		Method m = BeanUtils.findDeclaredMethod(
				dependentClass,
				signature.getName(),
				((MethodSignature) signature).getParameterTypes());

		if ((m == null) && LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder(VersioningUtils.getMethodSignatureString(
					dependentClass.getName() + "." + signature.getName(),
					methodArgs))
					.append(" not found on version dependent class. ")
					.append(". The method on the default class will be executed")
					.toString());
		}
		return m;
	}

}
