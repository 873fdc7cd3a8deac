/*
 * Holds the app's custom cloud-to-device message permission name as a constant.
 */
package in.gov.valberio.maadhaarplus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="in.gov.valberio.maadhaarplus.permission.C2D_MESSAGE";
    }
}
