package cloud.elrarex.bledebug;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cloud.elrarex.bledebug";
  public static final String BUILD_TYPE = "release";
  public static final String APP_URL = "https://control.vendor.example";
  public static final String BETA_SUFFIX = "";
  public static final Integer BETA_BUILD = 2;
  public static final int VERSION_CODE = 23050405;
  public static final String VERSION_NAME = "1.1.3/3d118c3";
}
