package com.zenratix.spring.versioning;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A utility to hold the active version for the current thread.
 * Default version is assumed if the active version has not been set.
 * <p/>
 * This class is used by the application versioning framework and is unlikely
 * to be used by our customers
 *
 */
public final class VersionHolder {

	/**
	 * One or more letters, digits or periods. For example "2.1" and "v3" pass, while "2-1" and ""
	 * fail.
	 */
	private static Pattern VERSION_PATTERN = Pattern.compile("^[a-zA-Z0-9.]+$");
	private static VersionHolder instance;

	/**
	 * Each thread sees only its own value. A pooled thread keeps its version until
	 * removeActiveVersion is called.
	 */
	private ThreadLocal<String> activeVersion = new ThreadLocal<String>();
	private List<String> activeVersions;
	
	private VersionHolder() {
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized VersionHolder getInstance() {

		if (instance == null) {
			instance = new VersionHolder();
		}
		return instance;
	}

	/** @return null if no version has been set for the active thread */
	public String getActiveVersion() {

		return activeVersion.get();
	}

	/**
	 * Service (or other) method to invoke the versioned implementation
	 * can first check if the default implementation should be used.
	 * 
	 * @return true if no active version has been set for the current thread
	 */
	public boolean isDefaultVersionActive() {

		if (activeVersion.get() == null) {
			return true;
		}
		return false;
	}

	/** the version should be set for the current thread from a servlet filter or when spawning a new task executor */
	public void setActiveVersion(String version) {

		if (!isValidVersionFormat(version)) {
			throw new IllegalArgumentException(new StringBuilder("Invalid version ")
			.append(version)
			.append(". Must contain digits and / or letters with optional periods")
			.toString());
		}
		activeVersion.set(version);
	}

	public void removeActiveVersion() {

		activeVersion.remove();
	}

	public boolean isValidVersionFormat(String version) {

		// A null version makes Pattern.matcher throw NullPointerException, so
		// setActiveVersion(null) does not reach the IllegalArgumentException.
		return VERSION_PATTERN.matcher(version).matches();
	}

	/**
	 * If configured versions have been set, only those are known. Otherwise every validly formatted version is known.
	 * @return false if the version has an invalid format or is not among the configured versions
	 */
	public boolean isKnownVersion(String version) {

		boolean validFormat = isValidVersionFormat(version);
		// With configured ["1","2"], "3" is false. With nothing configured, "3" is true. An
		// invalid format is false in both cases.
		return (activeVersions != null) && validFormat ? activeVersions.contains(version) : validFormat;

	}

	/**
	 * May be set only once; a second call throws, even with the same list. Only
	 * resetActiveVersions clears it. The stored list is an unmodifiable view of the caller's list,
	 * not a copy.
	 */
	public synchronized void setActiveVersions(List<String> activeVersions) {

		if (activeVersions == null) {
			throw new IllegalArgumentException("null activeVersions not allowed");
		}
		
		if (this.activeVersions != null) {
			throw new IllegalArgumentException("attempt to set activeVersions multiple times");
		}
		
		for (String version : activeVersions) {
			if (!isValidVersionFormat(version)) {
				throw new IllegalArgumentException(new StringBuilder("Invalid configured version ")
				.append(version)
				.append(". Must contain digits and / or letters with optional periods")
				.toString());
			}
		}
		this.activeVersions = Collections.unmodifiableList(activeVersions);
	}

	List<String> getActiveVersions() {

		return activeVersions;
	}
	
	void resetActiveVersions() {
		activeVersions = null;
	}
}
