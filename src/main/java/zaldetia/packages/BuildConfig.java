package zaldetia.packages;

/**
 * Automatic build config for Gradle
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zaldetia.packages";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 310;
  public static final String VERSION_NAME = "6.3.10";
}
