/*
 * Runs the app by hand inside Robolectric rather than testing it. It starts the local server
 * first, then builds an intent either from the package manager's launcher entry or from a class
 * name, and attaches any string extras. It drives that activity through create, start and resume,
 * draws its decor view into a bitmap and writes a PNG. Finally it walks the view tree to print
 * every non-empty text that is visible.
 */
package in.gov.valberio.mAadhaarPlus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.AppServer;

/**
 * The app's host for the README's start command (not a test): with the server stand-in running,
 * launches the manifest's launcher activity, or the one named by -Dactivity, with the string extras of -Dextras (key=value,...),
 * saves the screen to target/screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server has to be up before the activity is built, because setup() runs onCreate
        // through onResume and anything those steps request must already find it.
        AppServer.start();
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        // When the activity property is empty, the package manager decides. Otherwise a name
        // starting with a dot is prefixed with the application id, so ".X" becomes APPLICATION_ID
        // + ".X", and any other name is used as a full class name.
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name.startsWith(".") ? BuildConfig.APPLICATION_ID + name : name);
        // getLaunchIntentForPackage returns null when no activity is declared for the launcher,
        // and the run then ends here without an error.
        if (intent == null) {
            System.out.println("No launcher activity is declared in src/main/AndroidManifest.xml yet.");
            return;
        }
        // An empty property splits into one empty string that holds no '=', so no extras are
        // added. Each pair is cut at its first '=', so "a=b=c" gives key "a" and value "b=c".
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // asSubclass throws ClassCastException when the named class is not an Activity, which ends
        // the run before anything is drawn.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out reports a width and height of 0, and createBitmap rejects
        // zero sizes, so each side is kept at 1 pixel or more.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // FileOutputStream needs the target directory to exist already; if it is missing, the
        // write fails with FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(type.getName() + " -> " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * The walk is depth-first and visits a parent before its children. A view that is not VISIBLE
     * cuts off its whole subtree, so texts inside a GONE or INVISIBLE container are never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
