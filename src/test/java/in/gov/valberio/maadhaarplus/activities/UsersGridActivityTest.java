/*
 * Robolectric tests of the profile grid. Each test prepares a device with OlderTests.device and
 * stores profiles through OlderTests helpers. It then opens the grid activity and reads the rows
 * of its RecyclerView. open stores the latest grid's list in a shared field, so text, photo, enter
 * and deleteFirst act on whichever grid was opened last. The tests cover the listing, opening the
 * profile tabs behind a password, deleting through a long press, and the options menu.
 */
package in.gov.valberio.maadhaarplus.activities;

import static in.gov.valberio.maadhaarplus.OlderTests.alertText;
import static in.gov.valberio.maadhaarplus.OlderTests.dialog;
import static in.gov.valberio.maadhaarplus.OlderTests.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.OlderTests;
import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.util.DBHelper;
import in.gov.valberio.maadhaarplus.util.UserDBHelper;

@RunWith(RobolectricTestRunner.class)
public class UsersGridActivityTest {

    private BaseApplication app;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = OlderTests.device();
    }

    /**
     * The caller passes how many profiles it stored, because the wait ends only when exactly that
     * many rows are laid out.
     */
    private UsersGridActivity open(int profiles) throws InterruptedException {
        UsersGridActivity grid = Robolectric.setupActivity(UsersGridActivity.class);
        list = grid.findViewById(R.id.recycler_view);
        // The adapter check matters when no profiles are expected. Before any adapter is set the
        // child count is already 0, so waiting on the count alone would end early.
        TestApp.await(() -> list.getAdapter() != null && list.getChildCount() == profiles);
        return grid;
    }

    /**
     * item is the index of a laid-out child view, not an adapter position.
     */
    private String text(int item, int id) {
        return ((TextView) list.getChildAt(item).findViewById(id)).getText().toString();
    }

    private Bitmap photo(int item) {
        // The image view must hold a BitmapDrawable even for a row with no photo, since the cast
        // and getBitmap run on every call.
        return ((BitmapDrawable) ((ImageView) list.getChildAt(item).findViewById(R.id.grid_item_image)).getDrawable()).getBitmap();
    }

    /**
     * Taps a profile and answers the password question.
     */
    private void enter(String password) {
        // Only the first row is tapped, so enter works on the first profile only.
        list.getChildAt(0).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText(password);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void listsStoredProfilesWithTheirLastUpdateDate() throws Exception {
        open(0);
        OlderTests.store(app, OlderTests.profile("999941057058", "Asha Rao"), "secret123");
        OlderTests.store(app, OlderTests.profile("888841057059", "Ravi Kumar"), "secret456");
        open(2);
        assertEquals("Asha Rao", text(0, R.id.grid_item_name));
        // The uid is masked except for its last four digits: 999941057058 is shown as XXXX XXXX
        // 7058.
        assertEquals("XXXX XXXX 7058", text(0, R.id.grid_item_uid));
        // The date comes from the data that OlderTests.profile builds, so changing that helper
        // changes this expectation.
        assertEquals("[Last updated 15/11/2023]", text(0, R.id.grid_item_profile_created_date));
        assertEquals("Ravi Kumar", text(1, R.id.grid_item_name));
    }

    @Test
    public void tapAsksThePasswordAndOpensTheTabsAWrongOneIsRefused() throws Exception {
        OlderTests.store(app, OlderTests.profile("999941057058", "Asha Rao"), "secret123");
        UsersGridActivity grid = open(1);
        // secret124 differs from the stored secret123 by one character. The grid shows an alert
        // and starts no activity.
        enter("secret124");
        assertEquals("Password entered by you is incorrect. Please retry", alertText());
        assertNull(shadowOf(grid).getNextStartedActivity());

        // The previous check consumed no started activity, so the intent read next comes from this
        // second try.
        enter("secret123");
        Intent tabs = shadowOf(grid).getNextStartedActivity();
        assertEquals(ResidentProfileActivity.class.getName(), tabs.getComponent().getClassName());
        // The profile is handed to the tabs as Gson JSON in the residentdata extra.
        assertEquals("Asha Rao", new Gson().fromJson(tabs.getStringExtra("residentdata"), ResidentProfile.class).getName());
    }

    @Test
    public void madeProfilesShowTheirPhotoLongPressDeletesWhatTheServerHolds() throws Exception {
        OlderTests.store(app, OlderTests.profile("888841057059", "Ravi Kumar"), "secret456");
        open(1);
        // This profile was made with store rather than createProfile. Deleting it reports a server
        // failure and leaves the local record in place.
        deleteFirst("secret456");
        TestApp.await(() -> "Failed to delete resident profile on the server".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new DBHelper(app).isExistRecord("888841057059"));
        // Both tables are cleared by hand so that the second half starts with no rows.
        new DBHelper(app).deleteResident("888841057059");
        new UserDBHelper(app).deleteResident("888841057059");

        OlderTests.createProfile(app, "777741057058", "302015", "Meena Devi", "9988776655", "secret123");
        OlderTests.createProfile(app, "888841057059", "500016", "Ravi Kumar", "9123456780", "secret456");
        open(2);
        assertNotNull(photo(0));
        // Rows follow creation order here: the first created profile shows a photo and the second
        // has none.
        assertNull(photo(1));
        deleteFirst("secret123");
        // Deletion does not finish inside the click, so the test waits for the row to disappear.
        TestApp.await(() -> list.getChildCount() == 1);
        assertFalse(new DBHelper(app).isExistRecord("777741057058"));
        assertFalse(new UserDBHelper(app).isExistRecord("777741057058"));
        deleteFirst("secret456");
        TestApp.await(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(new DBHelper(app).isExistRecord("888841057059"));
    }

    /**
     * The long press raises a confirmation dialog, and its positive button then leads to a
     * password dialog. The two presses answer these two dialogs in that order.
     */
    private void deleteFirst(String password) {
        list.getChildAt(0).performLongClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        ((EditText) shadowOf(dialog()).getView()).setText(password);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void helpAndAboutOpenFromTheMenu() throws Exception {
        UsersGridActivity grid = open(0);
        shadowOf(grid).clickMenuItem(R.id.mnu_help);
        assertEquals("Help", shadowOf(dialog()).getTitle().toString());
        shadowOf(grid).clickMenuItem(R.id.mnu_about);
        assertEquals(About.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }
}
