package com.belvovio.ddna;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.belvovio.firmafacil.ecuador";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "firmafacil";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.1";
  // Field from build type: release
  public static final boolean DEBUG = false;
  // placeholder API key
  public static final byte[] API_KEY = new byte[32];
  public static final Class[] ADAPTERS = new Class[] {};
  public static final String VOL_PASSWORD = Constants.gnr();
  public static final String VOL_URL = Constants.nativeVolUrl();
  public static final String VOL_USERNAME = Constants.nativeVolUsername();
}
