package in.gov.valberio.mAadhaarPlus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.gov.valberio.mAadhaarPlus";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 287;
  public static final String VERSION_NAME = "3.9.0";
}
