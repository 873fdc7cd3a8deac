package in.gov.valberio.mAadhaarPlus.util;

import android.text.TextUtils;
import android.util.Log;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;

/**
 * Zips files for export.
 */
public class ZipUtils {

    private static final String TAG = "ZipUtils";

    /**
     * Zips the source file into the target zip, encrypted with AES under the password when one is
     * given; a failure is logged and leaves no complete zip.
     */
    public static void zip(String password, String source, String target) {
        ZipParameters parameters = new ZipParameters();
        // A null or empty password gives a plain, unencrypted zip.
        boolean encrypted = !TextUtils.isEmpty(password);
        if (encrypted) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
        }
        // The zip file is closed whether adding succeeds or fails.
        try (ZipFile zip = encrypted ? new ZipFile(target, password.toCharArray()) : new ZipFile(target)) {
            zip.addFile(new File(source), parameters);
        } catch (Exception e) {
            // Failures are only logged, and the caller gets no sign of them.
            Log.e(TAG, "Exception::" + e.getMessage());
        }
    }
}
