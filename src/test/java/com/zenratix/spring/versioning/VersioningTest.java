/*
 * Tests VersionHolder's per-thread active version and its set of known versions, then calls routed
 * through running contexts. Each call on a versioned bean is expected to run the method of the
 * dependent for the active version, or the versioned bean's own method when none applies. start
 * builds the contexts for the bean sets here and in StartupRefusalTest. resetVersions clears the
 * holder after each test, because the holder is one shared instance whose version and known set
 * would otherwise carry into the next test.
 */
package com.zenratix.spring.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import com.zenratix.spring.versioning.example.ExampleMain;
import com.zenratix.spring.versioning.example.ExampleMain.Shop;

/**
 * Versioned calls through a running context, each joined as the example joins it.
 */
public class VersioningTest {

	/**
	 * The smallest setup for the aspect: auto proxying switched on and the aspect as a bean,
	 * declared static as in ExampleMain.
	 */
	@Configuration
	@EnableAspectJAutoProxy
	static class Setup {

		@Bean
		static VersioningAspect versioningAspect() {
			return new VersioningAspect();
		}
	}

	/** Starts a context holding Setup and the given beans, registered in order as name, class, name, class... */
	static AnnotationConfigApplicationContext start(Object... namesAndClasses) {

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.register(Setup.class);
		// Steps by two over name/class pairs; an odd count throws ArrayIndexOutOfBoundsException
		// at i + 1 before refresh is reached.
		for (int i = 0; i < namesAndClasses.length; i += 2) {
			context.registerBean((String) namesAndClasses[i], (Class<?>) namesAndClasses[i + 1]);
		}
		// A refused setup surfaces here as a RuntimeException, which StartupRefusalTest catches;
		// on success the caller owns the context and closes it.
		context.refresh();
		return context;
	}

	/** answers with the name of the bean that ran the call */
	@VersionedClass({ Branch.class, Outpost.class })
	public static class Store {

		public String name() {
			return "store";
		}
	}

	@VersionDependentClass({ "2" })
	public static class Branch extends Store implements BeanNameAware {

		// Spring sets this through setBeanName before use, so name() reports which bean ran the
		// call, not which class.
		private String beanName;

		@Override
		public void setBeanName(String beanName) {
			this.beanName = beanName;
		}

		@Override
		public String name() {
			return beanName;
		}
	}

	/**
	 * Inherits Branch.name(), so it also answers with its own bean name, for versions 1.0 and 3.
	 */
	@VersionDependentClass({ "1.0", "3" })
	public static class Outpost extends Branch {
	}

	@VersionedClass({ Failing.class })
	public static class Plain {

		public String run() {
			return "plain run";
		}

		public String other() {
			return "plain other";
		}
	}

	/** not a subclass of Plain, so other() is missing */
	@VersionDependentClass(value = { "2" }, fullyImplemented = false)
	public static class Failing {

		public String run() {
			// Throws so the test can check that a dependent's exception reaches the caller
			// unchanged.
			throw new UnsupportedOperationException("run");
		}
	}

	@After
	public void resetVersions() {

		// Clears this thread's version, then undoes the narrowed known set that
		// onlyConfiguredVersionsAreKnown leaves behind.
		VersionHolder.getInstance().removeActiveVersion();
		VersionHolder.getInstance().resetActiveVersions();
	}

	@Test
	public void versionIsPerThreadAndWellFormed() throws Exception {

		VersionHolder holder = VersionHolder.getInstance();
		assertTrue(holder.isDefaultVersionActive());
		holder.setActiveVersion("2.1");
		assertEquals("2.1", holder.getActiveVersion());
		assertFalse(holder.isDefaultVersionActive());

		AtomicReference<String> seen = new AtomicReference<String>("unset");
		// seen starts as "unset" and join waits for the read, so a null proves the other thread
		// ran and found no version of its own.
		Thread other = new Thread(() -> seen.set(holder.getActiveVersion()));
		other.start();
		other.join();
		assertNull(seen.get());

		holder.setActiveVersion("v3");
		// The refused "2-1" leaves "v3", set just before, in place.
		assertThrows(IllegalArgumentException.class, () -> holder.setActiveVersion("2-1"));
		assertEquals("v3", holder.getActiveVersion());
		holder.removeActiveVersion();
		assertTrue(holder.isDefaultVersionActive());
	}

	@Test
	public void onlyConfiguredVersionsAreKnown() {

		VersionHolder holder = VersionHolder.getInstance();
		assertTrue(holder.isKnownVersion("3"));
		assertFalse(holder.isKnownVersion("2-1"));
		// One bad entry refuses the whole list; once a list is accepted, a second call is refused
		// as well, and only "3" stays known.
		assertThrows(IllegalArgumentException.class, () -> holder.setActiveVersions(Arrays.asList("3", "2-1")));
		holder.setActiveVersions(Arrays.asList("3"));
		assertThrows(IllegalArgumentException.class, () -> holder.setActiveVersions(Arrays.asList("3")));
		assertTrue(holder.isKnownVersion("3"));
		assertFalse(holder.isKnownVersion("2"));

		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleMain.class)) {
			Shop shop = context.getBean("shop", Shop.class);
			// Version 2 is outside the known set now, so the test expects Shop itself to answer,
			// although ShopV2 declares 2.
			holder.setActiveVersion("2");
			assertEquals("Hello Ann", shop.greet("Ann"));
			holder.setActiveVersion("3");
			assertEquals("Welcome Ann, from versions 3 and 4.1", shop.greet("Ann"));
		}
	}

	@Test
	public void dependentsAttachOnRefreshAndAMissingOneIsOnlyLogged() {

		// Store lists Outpost, which has no bean here
		try (AnnotationConfigApplicationContext context = start("branch", Branch.class, "store", Store.class)) {
			VersionHolder.getInstance().setActiveVersion("2");
			// Branch attaches, because under version 2 the call answers with its bean name.
			assertEquals("branch", context.getBean("store", Store.class).name());
		}
	}

	@Test
	public void callsRunTheActiveVersionsMethod() {

		// debug logging on, as its lines also describe each call's arguments
		Logger debug = Logger.getLogger("com.zenratix.spring.versioning");
		debug.setLevel(Level.FINE);
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleMain.class)) {
			Shop shop = context.getBean("shop", Shop.class);
			VersionHolder holder = VersionHolder.getInstance();
			assertEquals("Hello Ann", shop.greet("Ann"));
			holder.setActiveVersion("2");
			assertEquals("Hi Ann, from version 2", shop.greet("Ann"));
			// ShopV2.add: 100 + 1 + 2 = 103.
			assertEquals(103, shop.add(1, 2));
			// StringBuilder.append writes a null String as "null".
			assertEquals("Hi null, from version 2", shop.greet(null));
			holder.setActiveVersion("4.1");
			assertEquals("Welcome Ann, from versions 3 and 4.1", shop.greet("Ann"));
			holder.setActiveVersion("9");
			// No dependent declares 9, so Shop answers.
			assertEquals("Hello Ann", shop.greet("Ann"));
		}
		finally {
			// null lets the logger take its parent's level again.
			debug.setLevel(null);
		}
	}

	@Test
	public void dependentsExceptionReachesCallerAndMissingMethodRunsDefault() {

		try (AnnotationConfigApplicationContext context = start("plain", Plain.class, "failing", Failing.class)) {
			Plain plain = context.getBean("plain", Plain.class);
			VersionHolder.getInstance().setActiveVersion("2");
			assertEquals("run", assertThrows(UnsupportedOperationException.class, plain::run).getMessage());
			// Failing has no other() and is not fullyImplemented, so Plain.other() runs.
			assertEquals("plain other", plain.other());
		}
	}

	@Test
	public void dependentAttachesToTheVersionedBeanItIsNamedFor() {

		// The beans are registered in mixed order. Each dependent is expected to attach to the
		// versioned bean whose name, followed by the dependent's versions joined with "_", gives
		// its own name, as "shop" with "2" gives "shop2".
		try (AnnotationConfigApplicationContext context = start("outlet1.0_3", Outpost.class, "shop2", Branch.class,
				"outlet", Store.class, "shop", Store.class, "outlet2", Branch.class, "shop1.0_3", Outpost.class)) {
			Store shop = context.getBean("shop", Store.class);
			Store outlet = context.getBean("outlet", Store.class);
			VersionHolder.getInstance().setActiveVersion("2");
			assertEquals("shop2", shop.name());
			assertEquals("outlet2", outlet.name());
			VersionHolder.getInstance().setActiveVersion("3");
			assertEquals("shop1.0_3", shop.name());
			assertEquals("outlet1.0_3", outlet.name());
		}
	}

	@Test
	public void twoDependentsOfOneClassAttachByNameWhateverTheirOrder() {

		// spare2 also declares version 2, but its name is not "shop" followed by "2", so the test
		// expects no refusal and shop2 to answer.
		try (AnnotationConfigApplicationContext context = start("shop", Store.class, "shop2", Branch.class, "spare2", Branch.class)) {
			VersionHolder.getInstance().setActiveVersion("2");
			assertEquals("shop2", context.getBean("shop", Store.class).name());
		}
	}
}
