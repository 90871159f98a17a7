package com.velnodex.openmeasurementadapter;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.velnodex.openmeasurementadapter";
  public static final String BUILD_TYPE = "debug";
  public static final String OPENMEASUREMENTADAPTERVERSION = "1.1.1";
}
