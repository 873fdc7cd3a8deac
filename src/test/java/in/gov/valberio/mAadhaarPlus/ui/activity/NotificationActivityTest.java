/*
 * Tests the notification list screen against the app's local test server, after each test starts
 * from a reset app with a profile imported. The screen first shows any notification list cached
 * for the profile, then asks for an OTP and replaces the list with the server's records once a
 * valid OTP is entered. `rows` turns whatever the adapter holds into "title | detail" strings. The
 * tests cover the cached-then-fresh order, rejected and wrong entries, and a reply that arrives
 * after the screen is gone.
 */
package in.gov.valberio.mAadhaarPlus.ui.activity;

import static in.gov.valberio.mAadhaarPlus.ui.activity.VIDGenerationActivityTest.PHONE;
import static in.gov.valberio.mAadhaarPlus.ui.activity.VIDGenerationActivityTest.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.beans.NotificationResponse;
import in.gov.valberio.mAadhaarPlus.network.ApiClient;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        server = AppServer.start();
        VIDGenerationActivityTest.importProfile();
    }

    /**
     * Builds the screen with the same intent a profile screen would send, and runs it through the
     * full `setup` lifecycle so the OTP dialog is already up.
     */
    private static NotificationActivity open() throws Exception {
        return Robolectric.buildActivity(NotificationActivity.class,
                VIDGenerationActivityTest.openedFromProfile(NotificationActivity.class)).setup().get();
    }

    /**
     * Each row's title and detail, as the adapter binds them.
     */
    private static List<String> rows(NotificationActivity screen) {
        // Binds every position into a fresh holder rather than reading attached children, so rows
        // outside the visible area are read too.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.notification_item__tv_title)).getText() + " | "
                    + ((TextView) holder.itemView.findViewById(R.id.notification_item__tv_detail)).getText());
        }
        return rows;
    }

    @Test
    public void showsTheCachedListThenTheServersAfterTheEntry() throws Exception {
        NotificationResponse cached = new NotificationResponse();
        // One cached record. The check below shows the title as authType and auaName joined by " -
        // ", and the detail as ts, txn and err joined by two spaces.
        cached.setResponse_data("{\"notifications\":[{\"authType\":\"BIO\",\"auaName\":\"Bank\",\"ret\":\"N\","
                + "\"err\":\"300\",\"ts\":\"2026-01-02T10:00:00\",\"txn\":\"T1\"}]}");
        ProfileStore.getInstance().setNotificationResponse(UID, cached);
        NotificationActivity screen = open();
        // This check runs before any OTP is entered, so the row can only come from the cache.
        assertEquals(List.of("BIO - Bank | 2026-01-02T10:00:00  T1  300"), rows(screen));

        VIDGenerationActivityTest.receiveSms(server.lastSms(PHONE));
        // The incoming SMS fills the dialog's OTP field with its first six characters, so no
        // typing is needed.
        assertEquals(server.lastSms(PHONE).substring(0, 6), AppUtils.otpField.getText().toString());
        TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cached list has one row, so more than one row means the server's list has replaced
        // it.
        TestApp.await(() -> rows(screen).size() > 1);
        // Rows come newest first: this notification fetch, then the profile creation done in
        // setUp.
        assertTrue(rows(screen).get(0).matches("OTP - mAadhaar \\| \\S+  NFY_REP"));
        assertTrue(rows(screen).get(1).matches("OTP - mAadhaar \\| \\S+  CRE_PRO"));
        assertEquals(View.GONE, screen.findViewById(R.id.notification_tv_no_message).getVisibility());
    }

    /**
     * The server keeps each authentication, a failed one too; an entry that isValidEntry rejects
     * leaves no record.
     */
    @Test
    public void aRejectedEntrySendsNothingAndAWrongOtpGetsTheServersMessage() throws Exception {
        NotificationActivity first = open();
        // Read before the first answer, so the same OTP can be sent correctly later.
        String otp = server.lastSms(PHONE).substring(0, 6);
        // Five digits is an entry `isValidEntry` turns down: the dialog closes, but the screen
        // stays open.
        TestApp.answer(TestApp.dialog(), "12345", DialogInterface.BUTTON_POSITIVE);
        assertFalse(TestApp.dialog().isShowing());
        assertFalse(first.isFinishing());

        NotificationActivity second = Robolectric.buildActivity(NotificationActivity.class, first.getIntent()).setup().get();
        // Picks a code that cannot equal the real OTP, so the server is sure to refuse it.
        TestApp.answer(TestApp.dialog(), otp.equals("000000") ? "111111" : "000000", DialogInterface.BUTTON_POSITIVE);
        TestApp.await(second::isFinishing);
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());

        NotificationActivity third = Robolectric.buildActivity(NotificationActivity.class, first.getIntent()).setup().get();
        TestApp.answer(TestApp.dialog(), otp, DialogInterface.BUTTON_POSITIVE);
        // A new screen asks again. The right OTP returns three records, newest first: this fetch,
        // the failed attempt above carrying 512, and the profile creation.
        TestApp.await(() -> rows(third).size() > 2);
        assertTrue(rows(third).get(0).endsWith("NFY_REP"));
        assertTrue(rows(third).get(1).endsWith("NFY_REP  512"));
        assertTrue(rows(third).get(2).endsWith("CRE_PRO"));

        NotificationActivity cleared = open();
        // Empties the last field in the OTP field's layout; even with the right OTP, that ends in
        // the notification error toast and the screen closes.
        ViewGroup fields = (ViewGroup) AppUtils.otpField.getParent();
        ((EditText) fields.getChildAt(fields.getChildCount() - 1)).setText("");
        TestApp.answer(TestApp.dialog(), server.lastSms(PHONE).substring(0, 6), DialogInterface.BUTTON_POSITIVE);
        TestApp.await(cleared::isFinishing);
        assertEquals(cleared.getString(R.string.alert_lbl_notification_response_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The entry is sent and the user leaves before the nonce for it comes; the nonce, when it
     * comes, is dropped.
     */
    @Test
    public void aNonceThatComesAfterTheScreenIsLeftIsDropped() throws Exception {
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class,
                VIDGenerationActivityTest.openedFromProfile(NotificationActivity.class)).setup();
        // The static request queue is read through reflection so the test can tell when the
        // in-flight request finishes.
        Field field = ApiClient.class.getDeclaredField("queue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(null);
        // An array, so the lambda can set the flag.
        boolean[] done = new boolean[1];
        RequestQueue.RequestEventListener listener =
                (request, event) -> done[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED;
        queue.addRequestEventListener(listener);
        try {
            AppUtils.otpField.setText(server.lastSms(PHONE).substring(0, 6));
            TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Destroys the screen right after sending, so the reply arrives with no live activity;
            // the test passes if that reply causes no failure.
            screen.pause().stop().destroy();
            TestApp.await(() -> done[0]);
        } finally {
            // The queue is static and outlives this test, so the listener is taken off even when
            // the wait fails.
            queue.removeRequestEventListener(listener);
        }
    }
}
