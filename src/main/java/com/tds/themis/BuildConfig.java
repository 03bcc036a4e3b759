package com.tds.themis;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tds.themis";
  public static final String BUILD_TYPE = "release";
}
