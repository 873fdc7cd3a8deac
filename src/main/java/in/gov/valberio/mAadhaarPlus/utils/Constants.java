package in.gov.valberio.mAadhaarPlus.utils;

import com.facebook.react.bridge.Promise;

/**
 * Values shared across the newer generation's classes.
 */
public class Constants {

    /**
     * The promise that the capture result in MainActivity resolves or rejects.
     */
    public static Promise glpromise;
}
