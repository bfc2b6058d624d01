package bridavex.swiftconnection;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "remote.iWatchDVR.SoCatch";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "socatch";
  public static final int VERSION_CODE = 1801225001;
  public static final String VERSION_NAME = "1.9.20181225";
  public static final boolean showDebugInfo = false;
}
