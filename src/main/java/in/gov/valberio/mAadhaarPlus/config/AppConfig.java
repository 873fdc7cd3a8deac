package in.gov.valberio.mAadhaarPlus.config;

import in.gov.valberio.mAadhaarPlus.BuildConfig;

/**
 * App-wide settings: whether messages show their status codes, the import retry count and the
 * server's base URL.
 */
public class AppConfig {
    /**
     * When true, error messages carry the server's status code.
     */
    public static boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Counts the imports that launched the home screen since the app started.
     */
    public static int importRetryCount = 0;
    /**
     * The app's server; the same host as the aadhaarurl resource.
     */
    public static String BASE_URL = "http://localhost:8088/";
}
