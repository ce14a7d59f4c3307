package com.selreto.buddy;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.selreto.buddy";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "IPGranite";

  public static final int VERSION_CODE = 40203;

  public static final String VERSION_NAME = "4.2.3";
}
