/*
 * Helpers shared by the Robolectric tests. reset is meant to run first in each setup. await pumps
 * the main looper until a background reply has landed. dialog, message, answer and find read and
 * drive the dialog shown last. decodeQr and ekyc build or read test data. Static fields are read
 * and written by reflection through get and set.
 */
package in.gov.valberio.mAadhaarPlus;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import in.gov.valberio.mAadhaarPlus.config.AppConfig;
import in.gov.valberio.mAadhaarPlus.network.ApiClient;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

/**
 * Points the app's process-wide singletons at this test's application, empties the file
 * provider's cache of folders and cancels the server requests of the test before, since
 * Robolectric keeps static state from one test to the next.
 */
public class TestApp {

    /**
     * BaseApplication.instance is set to the new application before AppUtils.updateContext, so
     * both point at the same object.
     */
    public static BaseApplication reset() throws Exception {
        // The cast assumes the test manifest's application class extends BaseApplication;
        // otherwise every test that calls reset fails here.
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        set(BaseApplication.class, "instance", app);
        set(ProfileStore.class, "instance", null);
        ((Map<?, ?>) get(FileProvider.class, "sCache")).clear();
        // The queue stays null until an ApiClient has created one, so the null check covers a
        // first test.
        RequestQueue requests = (RequestQueue) get(ApiClient.class, "queue");
        if (requests != null) {
            // The filter matches every request, so nothing from the test before can deliver a
            // reply into this one.
            requests.cancelAll(request -> true);
        }
        AppUtils.updateContext(app);
        AppConfig.importRetryCount = 0;
        return app;
    }

    /**
     * Runs the main looper until the condition holds, for replies that come from other threads.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 10);
    }

    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline is in milliseconds, and the multiplication uses a long so that large second
        // counts do not overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the looper runs, so a condition that is already true
        // returns at once and no queued task is run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The AssertionError fails the calling test once the deadline has passed and the
                // condition is still false.
                throw new AssertionError("timed out");
            }
            // idle() runs every task queued on the main looper, including callbacks that
            // background threads posted. The 10 ms sleep gives those threads time to post more.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The dialog shown last, and its message.
     */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be a ProgressDialog or a platform AlertDialog, and both give null
        // because only the androidx AlertDialog type is accepted.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    public static String message(Dialog dialog) {
        // The dialog must hold a message view; without one, findViewById returns null and getText
        // throws NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Types into the dialog's input field and presses one of its buttons.
     */
    public static void answer(AlertDialog dialog, String text, int button) {
        // The first EditText found depth-first receives the text. A dialog with no EditText throws
        // NullPointerException here.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(button).performClick();
        // The idle runs what the button click posted, so its effects can be seen as soon as this
        // returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The search checks the view itself before its children and goes depth-first, returning the
     * first match or null. A non-ViewGroup that does not match ends its branch at once.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The text of the QR code in the bitmap.
     */
    public static String decodeQr(Bitmap code) throws Exception {
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Pixels are copied row by row as ARGB ints with a stride equal to the width, which is the
        // layout RGBLuminanceSource expects.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The reader throws (NotFoundException, for one) when no QR code can be found, and the
        // exception reaches the test as a failure.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
    }

    private static Object get(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class and not on its
        // superclasses. The null receiver in get and set means only static fields work.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Base64 eKYC XML of a resident, as the server sends it.
     */
    public static String ekyc(String uid, String name) {
        // uid and name are joined into attributes without escaping, so they must hold no quote,
        // '<' or '&' characters, or the XML breaks.
        String xml = "<KycRes ret=\"Y\" code=\"c1\" txn=\"t1\" ts=\"2026-12-01T10:00:00\">"
                + "<UidData uid=\"" + uid + "\" eid=\"12345678901234\">"
                + "<Poi name=\"" + name + "\" dob=\"01-01-1990\" gender=\"F\" phone=\"9876543210\" email=\"a@b.in\"/>"
                + "<Poa co=\"C/O X\" house=\"12\" street=\"Main Road\" lm=\"\" loc=\"Sector 1\" vtc=\"Pune\""
                + " subdist=\"Haveli\" dist=\"Pune\" state=\"Maharashtra\" pc=\"411001\" po=\"Pune GPO\"/>"
                + "<Pht></Pht></UidData></KycRes>";
        // NO_WRAP keeps the Base64 text on a single line with no line breaks.
        return Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
