/*
 * Builds a context with the versioning aspect, the versioned bean shop and its two dependents. It
 * then calls shop.greet and shop.add under no version, under versions 2, 3 and 4.1, and under
 * version 9, printing each result. Before each pair of calls, the version is set on the calling
 * thread through the VersionHolder instance, and both calls go through the shop bean only.
 */
package com.zenratix.spring.versioning.example;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import com.zenratix.spring.versioning.VersionDependentClass;
import com.zenratix.spring.versioning.VersionHolder;
import com.zenratix.spring.versioning.VersionedClass;
import com.zenratix.spring.versioning.VersioningAspect;

/**
 * The example: a Spring context with the VersioningAspect, one versioned class and its two
 * version dependent classes, called with no version, with each implemented version and with a
 * version that nothing implements.
 */
@Configuration
@EnableAspectJAutoProxy
public class ExampleMain {

	@VersionedClass({ ShopV2.class, ShopV3.class })
	public static class Shop {

		public String greet(String name) {
			return new StringBuilder("Hello ").append(name).toString();
		}

		public int add(int a, int b) {
			return a + b;
		}
	}

	@VersionDependentClass({ "2" })
	public static class ShopV2 extends Shop {

		@Override
		public String greet(String name) {
			return new StringBuilder("Hi ").append(name).append(", from version 2").toString();
		}

		@Override
		public int add(int a, int b) {
			// The extra 100 shows which bean ran: add(1, 2) gives 103 under version 2 but 3 under
			// every other version in main.
			return 100 + a + b;
		}
	}

	/** overrides greet alone; add is inherited */
	@VersionDependentClass({ "3", "4.1" })
	public static class ShopV3 extends Shop {

		@Override
		public String greet(String name) {
			return new StringBuilder("Welcome ").append(name).append(", from versions 3 and 4.1").toString();
		}
	}

	@Bean
	public static VersioningAspect versioningAspect() {
		return new VersioningAspect();
	}

	@Bean
	public Shop shop() {
		return new Shop();
	}

	@Bean
	public ShopV2 shopV2() {
		return new ShopV2();
	}

	@Bean
	public ShopV3 shopV3() {
		return new ShopV3();
	}

	public static void main(String[] args) {

		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleMain.class)) {
			Shop shop = context.getBean("shop", Shop.class);
			VersionHolder versionHolder = VersionHolder.getInstance();
			// null stands for no version and is cleared with removeActiveVersion; no dependent
			// declares 9, so Shop answers "Hello Ann" there, as it does with null.
			for (String version : new String[] { null, "2", "3", "4.1", "9" }) {
				if (version == null) {
					versionHolder.removeActiveVersion();
				}
				else {
					versionHolder.setActiveVersion(version);
				}
				System.out.println(new StringBuilder("version ").append(version)
						.append(": greet(\"Ann\") = ").append(shop.greet("Ann"))
						.append(", add(1, 2) = ").append(shop.add(1, 2)).toString());
			}
			// Leaves the main thread with no version once the loop ends.
			versionHolder.removeActiveVersion();
		}
	}
}
