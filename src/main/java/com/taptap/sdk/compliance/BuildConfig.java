package com.taptap.sdk.compliance;

public final class BuildConfig {
	/**
	 * Defines if project is set to build in debug mode.
	 */
	public static final boolean DEBUG = false;
	/**
	 * Defines type of current build. e.g release, debug etc.
	 */
	public static final String BUILD_TYPE = "release";
	/**
	 * Defines package name of projects library or application
	 */
	public static final String LIBRARY_PACKAGE_NAME = "com.taptap.sdk.compliance";
	/**
	 * Defines if project is set to build in debug mode.
	 */
	public static final boolean DEBUG_MODE = false;
	/**
	 * Defines version code of current build.
	 */
	public static final int VERSION_CODE = 410020000;
	/**
	 * Defines version name of current build
	 */
	public static final String VERSION_NAME = "4.10.2";

}
