/*
 * Checks that a context refuses to start for each faulty versioning setup, one fault per call.
 * Each case registers beans through VersioningTest.start and expects the innermost cause's message
 * to contain a given phrase. Base names five dependents, and each call registers it with only the
 * ones that case needs, so no case trips over another's fault.
 */
package com.zenratix.spring.versioning;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.core.NestedExceptionUtils;

import com.zenratix.spring.versioning.example.ExampleMain.ShopV2;

/**
 * Each start-up refusal once: the context fails to start, for the expected reason.
 */
public class StartupRefusalTest {

	@VersionedClass({ EchoV2.class, OtherV2.class, Retyped.class, Synchronized.class, Unrelated.class })
	public static class Base {

		public Object value() {
			return "base";
		}
	}

	@VersionDependentClass({ "2" })
	public static class EchoV2 extends Base {
	}

	@VersionDependentClass({ "2" })
	public static class OtherV2 extends Base {
	}

	@VersionDependentClass({ "3" })
	public static class Retyped extends Base {

		// A covariant override that Java allows, yet the test expects it to be refused for its
		// narrower String return type.
		@Override
		public String value() {
			return "retyped";
		}
	}

	@VersionDependentClass({ "4" })
	public static class Synchronized extends Base {

		// Differs from Base.value() only by the synchronized modifier.
		@Override
		public synchronized Object value() {
			return "synchronized";
		}
	}

	/** fully implemented by default, but has no value() of its own nor inherited */
	@VersionDependentClass({ "5" })
	public static class Unrelated {
	}

	@VersionedClass({ ShopV2.class })
	@VersionDependentClass({ "2" })
	public static class Both {
	}

	@VersionedClass({})
	public static class NoDependents {
	}

	@VersionDependentClass({})
	public static class NoVersions {
	}

	@VersionDependentClass({ "2-1" })
	public static class BadVersion {
	}

	private static void assertRefused(String reason, Object... namesAndClasses) {

		// getMostSpecificCause unwraps the exception that start throws down to its innermost
		// cause, so the phrase is matched against the message at the bottom of Spring's wrapping,
		// and cause.toString() becomes the failure message.
		Throwable cause = NestedExceptionUtils.getMostSpecificCause(
				assertThrows(RuntimeException.class, () -> VersioningTest.start(namesAndClasses)));
		assertTrue(cause.toString(), cause.getMessage().contains(reason));
	}

	@Test
	public void badAnnotationsAreRefused() {

		assertRefused("mutually exclusive", "both", Both.class);
		assertRefused("defines no version dependent implementations", "noDependents", NoDependents.class);
		assertRefused("defines no versions", "noVersions", NoVersions.class);
		assertRefused("invalid version 2-1", "badVersion", BadVersion.class);
	}

	@Test
	public void twoDependentsOfOneVersionAreRefused() {

		// EchoV2 and OtherV2 both declare version 2.
		assertRefused("version implemented in multiple beans", "base", Base.class, "echo", EchoV2.class, "other", OtherV2.class);
	}

	@Test
	public void overridesThatDifferAreRefused() {

		assertRefused("return types", "base", Base.class, "retyped", Retyped.class);
		assertRefused("modifiers", "base", Base.class, "synchronized", Synchronized.class);
	}

	@Test
	public void missingMethodOfFullyImplementedDependentIsRefused() {

		// Unrelated does not extend Base and keeps the default fullyImplemented, so Base.value()
		// has no counterpart in it.
		assertRefused("value() not found", "base", Base.class, "unrelated", Unrelated.class);
	}
}
