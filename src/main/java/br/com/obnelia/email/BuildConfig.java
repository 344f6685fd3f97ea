package br.com.obnelia.email;

/**
 * Build configuration values.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.obnelia.bolmail";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bol";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.14.0";
}
