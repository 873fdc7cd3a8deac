/*
 * Feeds push messages to the listener service by calling onMessageReceived directly, then checks
 * the notification, the message lists and a deletion. push builds the JSON that the listener reads
 * from the "message" extra. recipient reads the uid that the notification's tap intent carries.
 * messages opens a profile's tabs and returns its message list. A message sent to ALL appears
 * under every uid; a message sent to one uid appears only under that uid.
 */
package in.gov.valberio.maadhaarplus.gcm;

import static in.gov.valberio.maadhaarplus.OlderTests.dialog;
import static in.gov.valberio.maadhaarplus.OlderTests.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.maadhaarplus.OlderTests;
import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.activities.UsersGridActivity;
import in.gov.valberio.maadhaarplus.util.MessagesDBHelper;

@RunWith(RobolectricTestRunner.class)
public class MAadhaarGCMListenerTest {

    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = OlderTests.device();
    }

    private void push(String uid, String subject, String text) {
        Bundle data = new Bundle();
        // The values are pasted into the JSON without escaping, so a uid, subject or text must not
        // contain quotes or backslashes.
        data.putString("message", "{\"recipient_uid\":\"" + uid + "\",\"message\":\"" + text
                + "\",\"sender_name\":\"UIDAI\",\"subject\":\"" + subject + "\",\"message_type\":\"I\"}");
        Robolectric.setupService(MAadhaarGCMListener.class).onMessageReceived("/topics/AADHAAR", data);
    }

    /**
     * The messages part of a profile's tabs, listed.
     */
    private RecyclerView messages(String uid) throws Exception {
        RecyclerView list = OlderTests.tabs(app, new Gson().toJson(OlderTests.profile(uid, "Asha Rao")), 3)
                .findViewById(R.id.recycler_view31);
        // Waiting until every adapter item is laid out makes child indexes match adapter
        // positions.
        TestApp.await(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    /**
     * The recipient uid that tapping the latest notification hands to the grid.
     */
    private String recipient() {
        // Every push uses the same notification id, so this reads the notification from the latest
        // push only.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(MAadhaarGCMListener.NOTIFICATION_ID);
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("messageforuid");
    }

    private static String text(RecyclerView list, int item) {
        return ((TextView) list.getChildAt(item).findViewById(R.id.msg_text)).getText().toString();
    }

    @Test
    public void pushMessageIsStoredNotifiedAndListedUnderItsUidAndAllUnderEvery() throws Exception {
        push("999941057058", "Update", "Your address was updated");
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(MAadhaarGCMListener.NOTIFICATION_ID);
        // The content text joins the subject and the sender name: Update - UIDAI.
        assertEquals("Update - UIDAI", shadowOf(notification).getContentText().toString());
        assertEquals(UsersGridActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("999941057058", recipient());
        push("ALL", "Notice", "Centres are closed on Sunday");
        assertEquals("ALL", recipient());

        // This uid sees its own message plus the ALL message, giving 2 rows. The other uid sees
        // only the ALL message, giving 1.
        assertEquals(2, messages("999941057058").getChildCount());
        RecyclerView other = messages("888841057059");
        assertEquals(1, other.getChildCount());
        assertEquals("Centres are closed on Sunday", text(other, 0));

        other.getChildAt(0).performClick();
        // The message dialog's view is a LinearLayout, and its first child shows the message text.
        LinearLayout shown = (LinearLayout) shadowOf(dialog()).getView();
        assertEquals("Centres are closed on Sunday", ((TextView) shown.getChildAt(0)).getText().toString());
        RecyclerView own = messages("999941057058");
        // The test does not fix row order, so the ALL message is located by its text: index 0 if
        // it is first, otherwise 1.
        int all = "Centres are closed on Sunday".equals(text(own, 0)) ? 0 : 1;
        own.getChildAt(all).performLongClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The deletion runs only after the main looper has processed its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, own.getAdapter().getItemCount());
        // Deleting the ALL message from one uid's list removes the single stored row, leaving only
        // the uid's own message in the table.
        assertEquals(1, new MessagesDBHelper(app).getRowCount());
    }
}
