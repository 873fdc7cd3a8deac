// Stand-in for the maker's QR code scanner library class in.net.uidai.qrcodescanner.utils
// .RootDetectionCheck, which is not published: a small root check of its own.
package in.net.uidai.qrcodescanner.utils;

import android.os.Build;

import java.io.File;

/**
 * Root check as a Kotlin object: the single {@link #INSTANCE}.
 */
public final class RootDetectionCheck {

    public static final RootDetectionCheck INSTANCE = new RootDetectionCheck();

    private RootDetectionCheck() {
    }

    /**
     * True when the system is signed with test keys or an su binary sits in a system folder.
     */
    public boolean rootValidation() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String folder : new String[] {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            if (new File(folder, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
