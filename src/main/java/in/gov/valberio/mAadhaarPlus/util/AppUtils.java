package in.gov.valberio.mAadhaarPlus.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.callback.DialogCallback;
import in.gov.valberio.mAadhaarPlus.service.CountDownService;
import in.gov.valberio.maadhaarplus.activities.WebViewActivity;

/**
 * Helpers of the native screens: messages on the current screen, text, validation, hashing, the
 * input dialogs, files and sharing, eKYC decoding and the unlock countdown.
 */
public class AppUtils {

    /**
     * The OTP field of the OTP dialog shown last, which the SMS receivers fill.
     */
    public static EditText otpField;
    /**
     * Held until the next updateContext call. showAlert checks that it is an Activity that is not
     * finishing.
     */
    private static Context context;

    /**
     * Sets the screen that messages and dialogs are shown on.
     */
    public static void updateContext(Context current) {
        context = current;
    }

    private static Context context() {
        // Before any screen has registered, the application context is used.
        return context != null ? context : BaseApplication.getInstance();
    }

    public static void showToast(String message) {
        Toast.makeText(context(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * An alert with an OK button on the current screen, or a toast when no screen is shown.
     */
    public static void showAlert(String message) {
        // A dialog needs a live Activity window, so the application context or a finishing screen
        // gets a toast.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context).setMessage(message)
                    .setPositiveButton(R.string.dialog__btn__ok, null).show();
        } else {
            showToast(message);
        }
    }

    public static void setText(TextView view, String text) {
        if (view != null) {
            // null text is shown as empty. A null view is ignored.
            view.setText(text == null ? "" : text);
        }
    }

    /**
     * SHA-256 of the text as lower-case hex.
     */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // The digest is taken over the UTF-8 bytes, and each byte becomes two hex digits, 64
            // characters in all. For example, "abc" gives "ba7816bf…".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform provides SHA-256. A null text also ends here, wrapped as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isDigitsOnly(String text) {
        // TextUtils.isDigitsOnly("") is true, so empty and null are rejected first.
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text);
    }

    public static boolean isValidOtp(String otp) {
        // Exactly 6 digits.
        return isDigitsOnly(otp) && otp.length() == 6;
    }

    public static boolean isValidEmail(String email) {
        // null and empty are invalid.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Groups the 12 digits by four, e.g. "9999 4105 7058"; masked shows only the last group.
     */
    public static String formatUid(String uid, boolean masked) {
        if (uid == null || uid.length() != 12) {
            // null and any length other than 12 are returned unchanged.
            return uid;
        }
        return (masked ? "XXXX XXXX " : uid.substring(0, 4) + " " + uid.substring(4, 8) + " ")
                + uid.substring(8);
    }

    public static String getGenderLabel(String gender) {
        if ("M".equalsIgnoreCase(gender)) {
            return context().getString(R.string.gender__lbl__male);
        } else if ("F".equalsIgnoreCase(gender)) {
            return context().getString(R.string.gender__lbl__female);
        } else if ("T".equalsIgnoreCase(gender)) {
            return context().getString(R.string.gender__lbl__transgender);
        }
        // Any other code is returned as it is, and null stays null.
        return gender;
    }

    public static AlertDialog showPasswordDialog(Activity activity, DialogCallback callback) {
        return showInputDialog(activity, activity.getString(R.string.dialog__lbl__enter_password),
                passwordField(activity), callback,
                activity.getString(R.string.dialog__btn__ok), activity.getString(R.string.dialog__btn__cancel));
    }

    /**
     * The OTP dialog; its field becomes {@link #otpField}.
     */
    public static AlertDialog showOtpDialog(Activity activity, DialogCallback callback) {
        // Each OTP dialog replaces the field, so an earlier dialog's field is no longer filled.
        otpField = new EditText(activity);
        otpField.setInputType(InputType.TYPE_CLASS_NUMBER);
        return showInputDialog(activity, activity.getString(R.string.dialog__lbl__enter_otp), otpField, callback,
                activity.getString(R.string.dialog__btn__ok), activity.getString(R.string.dialog__btn__cancel));
    }

    /**
     * Asks for a resident's 12-digit number.
     */
    public static AlertDialog showUidDialog(Activity activity, DialogCallback callback) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        return showInputDialog(activity, activity.getString(R.string.dialog__lbl__enter_aadhaar_number), input, callback,
                activity.getString(R.string.dialog__btn__ok), activity.getString(R.string.dialog__btn__cancel));
    }

    /**
     * A question with a password field, answered by the two buttons.
     */
    public static AlertDialog showConfirmDialog(String message, Activity activity, DialogCallback callback,
                                                String positive, String negative) {
        return showInputDialog(activity, message, passwordField(activity), callback, positive, negative);
    }

    private static EditText passwordField(Activity activity) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return input;
    }

    private static AlertDialog showInputDialog(Activity activity, String message, final View input,
                                               final DialogCallback callback, String positive, String negative) {
        // Back and taps outside do not close the dialog. The null button listeners are replaced
        // after show(), because getButton has a button only then; since the buttons no longer
        // close the dialog, the callback must dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setView(input)
                .setCancelable(false).setPositiveButton(positive, null).setNegativeButton(negative, null).show();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // One listener serves both buttons. Any button that is not the positive one counts
                // as cancel.
                if (button == dialog.getButton(DialogInterface.BUTTON_POSITIVE)) {
                    callback.onSubmit(this, entry(input));
                } else {
                    callback.onCancel(this);
                }
            }
        };
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(listener);
        return dialog;
    }

    /**
     * Where saved QR codes go; the file provider shares from here.
     */
    public static File getStorageDirectory() {
        return directory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Where exported eKYC files go; the file provider shares from here.
     */
    public static File getExportDir() {
        return directory(Environment.DIRECTORY_DOCUMENTS);
    }

    private static File directory(String type) {
        File dir = BaseApplication.getInstance().getExternalFilesDir(type);
        // A directory that already exists is fine.
        dir.mkdirs();
        return dir;
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 100. The stream is always closed, and a failure shows a toast and is
            // not thrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    public static void shareImage(Activity activity, Uri uri) {
        share(activity, uri, "image/jpeg");
    }

    public static void shareFile(Activity activity, Uri uri) {
        share(activity, uri, "application/zip");
    }

    private static void share(Activity activity, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.dialog__lbl__share)));
    }

    public static void openWebPage(Activity activity, String url, String title) {
        activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("URL", url).putExtra("TITLE", title));
    }

    /**
     * The eKYC XML that the server sends Base64-encoded.
     */
    public static String decodeEkyc(String ekyc) {
        // DEFAULT accepts line breaks in the input. Bad Base64 throws, and parseResidentProfile
        // turns that into null.
        return new String(Base64.decode(ekyc, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * Reads the resident from the eKYC XML (KycRes with UidData, Poi, Poa and Pht); null when it
     * does not parse.
     */
    public static ResidentProfile parseResidentProfile(String ekyc) {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(decodeEkyc(ekyc).getBytes(StandardCharsets.UTF_8)));
            Element kyc = xml.getDocumentElement();
            // child matches direct children by exact name only. A missing UidData, Poi or Poa
            // leads to an exception here and a null result. An absent attribute reads as "" by DOM
            // rules.
            Element uidData = child(kyc, "UidData");
            Element poi = child(uidData, "Poi");
            Element poa = child(uidData, "Poa");
            ResidentProfile profile = new ResidentProfile();
            profile.setRet(kyc.getAttribute("ret"));
            profile.setCode(kyc.getAttribute("code"));
            profile.setTxn(kyc.getAttribute("txn"));
            profile.setTs(kyc.getAttribute("ts"));
            profile.setErrorCode(kyc.getAttribute("err"));
            profile.setUid(uidData.getAttribute("uid"));
            profile.setEid(uidData.getAttribute("eid"));
            profile.setName(poi.getAttribute("name"));
            profile.setDob(poi.getAttribute("dob"));
            profile.setGender(poi.getAttribute("gender"));
            profile.setMobile(poi.getAttribute("phone"));
            profile.setEmail(poi.getAttribute("email"));
            profile.setCareof(poa.getAttribute("co"));
            profile.setBuilding(poa.getAttribute("house"));
            profile.setStreet(poa.getAttribute("street"));
            profile.setLandmark(poa.getAttribute("lm"));
            profile.setLocality(poa.getAttribute("loc"));
            profile.setVtcName(poa.getAttribute("vtc"));
            profile.setSubDist(poa.getAttribute("subdist"));
            profile.setDistrictName(poa.getAttribute("dist"));
            profile.setStateName(poa.getAttribute("state"));
            profile.setPincode(poa.getAttribute("pc"));
            profile.setPoName(poa.getAttribute("po"));
            Element photo = child(uidData, "Pht");
            // Pht is optional; without it the photo is "".
            profile.setResidentPhoto(photo == null ? "" : photo.getTextContent());
            return profile;
        } catch (Exception e) {
            return null;
        }
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Starts the countdown of a temporary unlock from the expiry in the stored settings, or clears
     * an unlock that has run out; restart replaces a countdown that already runs. A locked
     * profile's countdown stops.
     */
    public static void startBioUnlockTimer(String uid, boolean restart, boolean unlocked) {
        // A locked profile stops its countdown and nothing else happens.
        if (!unlocked) {
            CountDownService.cancel(uid);
            return;
        }
        // Without restart, a countdown that is already running is kept.
        if (!restart && CountDownService.isRunning(uid)) {
            return;
        }
        // For example, an expiry 90000 ms after now starts a 90 s countdown. At or past the
        // expiry, the unlock is cleared.
        long remaining = ProfileStore.getInstance().getBiometricSettings(uid).getBioUnlockExpiryTs()
                - System.currentTimeMillis();
        if (remaining > 0) {
            CountDownService.start(context(), uid, remaining);
        } else {
            ProfileStore.getInstance().clearBioUnlock(uid);
        }
    }

    /**
     * Asks to confirm switching the biometric lock on (enable) or off; Yes submits, No cancels.
     */
    public static AlertDialog showBioLockDialog(Activity activity, final DialogCallback callback, boolean enable) {
        return new AlertDialog.Builder(activity).setCancelable(false)
                .setMessage(enable ? R.string.biometric__lbl__confirm_enable_bio_lock : R.string.biometric__lbl__confirm_disable_bio_lock)
                .setPositiveButton(R.string.dialog__btn__yes, (dialog, which) -> callback.onSubmit(null, null))
                .setNegativeButton(R.string.dialog__btn__no, (dialog, which) -> callback.onCancel(null)).show();
    }

    /**
     * The entry of the notifications screen, shown at once: the OTP (its field becomes
     * {@link #otpField}), the authentication type (ALL or one type), the first and the last day
     * (yyyy-MM-dd, the last 30 days at first) and the number of records, handed on as one
     * comma-separated entry.
     */
    public static AlertDialog createInputDialog(Activity activity, DialogCallback callback) {
        // Locale.US keeps ASCII digits whatever the device locale is.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long now = System.currentTimeMillis();
        // The order matches the hints array and the parts of the joined entry: OTP, type, first
        // day, last day, count. The hints array needs at least five entries.
        String[] values = {"", "ALL", day.format(new Date(now - TimeUnit.DAYS.toMillis(30))), day.format(new Date(now)), "10"};
        String[] hints = activity.getResources().getStringArray(R.array.notification_entry__hints);
        otpField = new EditText(activity);
        otpField.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < values.length; i++) {
            // The first field is otpField, so the SMS receivers fill the OTP part.
            EditText field = i == 0 ? otpField : new EditText(activity);
            field.setHint(hints[i]);
            field.setText(values[i]);
            fields.addView(field);
        }
        return showInputDialog(activity, activity.getString(R.string.dialog__lbl__notification_entry), fields, callback,
                activity.getString(R.string.dialog__btn__ok), activity.getString(R.string.dialog__btn__cancel));
    }

    /**
     * The first part of the notifications entry, the OTP, must have 6 digits.
     */
    public static boolean isValidEntry(String otp) {
        // Callers pass only the first part of the entry.
        return isValidOtp(otp);
    }

    /**
     * The text of an input field, or the texts of a group's fields joined by commas.
     */
    private static String entry(View input) {
        if (input instanceof EditText) {
            return ((EditText) input).getText().toString();
        }
        StringBuilder entry = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) input).getChildCount(); i++) {
            // Texts are joined as they are, so a comma typed into a field adds an extra part.
            // Nested groups are joined recursively.
            entry.append(i == 0 ? "" : ",").append(entry(((ViewGroup) input).getChildAt(i)));
        }
        return entry.toString();
    }

    private static ResidentProfile currentProfile;

    /**
     * Keeps the profile whose details are shown.
     */
    public static void setCurrentProfile(ResidentProfile profile) {
        currentProfile = profile;
    }

    /**
     * The eKYC time stamp ("2024-01-31T10:15:00...") as "31 Jan 2024 10:15"; a text that does not
     * parse is returned as it is.
     */
    public static String formatTimestamp(String ts) {
        try {
            // Only the leading date and time are parsed, and trailing text is ignored. Seconds are
            // dropped. A null or unparsable text is returned as it is.
            return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(ts));
        } catch (Exception e) {
            return ts;
        }
    }

    /**
     * One part of an address followed by ", ", or alone when it is the last part; "" for an empty
     * part.
     */
    public static String formatAddressPart(String part, boolean last) {
        if (TextUtils.isEmpty(part)) {
            return "";
        }
        // For example, "Main Street" with last false gives "Main Street, ", and with last true
        // gives "Main Street".
        return last ? part : part + ", ";
    }
}
