/*
 * Feeds the app a raw incoming SMS broadcast and checks what the app's receiver does with it.
 * incomingSms builds a single SMS-DELIVER PDU by hand and wraps it the way the platform does. The
 * test expects a global broadcast carrying the sender and body, a local broadcast carrying the
 * six-digit code, and the code saved in ActivationStore. A second message with no such code adds
 * no further local broadcast.
 */
package in.gov.valberio.mAadhaarPlus.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Telephony;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import in.gov.valberio.mAadhaarPlus.BaseApplication;
import in.gov.valberio.mAadhaarPlus.TestApp;
import in.gov.valberio.mAadhaarPlus.util.store.ActivationStore;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /**
     * An SMS as the radio delivers it: a GSM SMS-DELIVER PDU with a UCS-2 body.
     */
    public static Intent incomingSms(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits rather than bytes, so "51969" writes 5.
        pdu.write(sender.length());
        pdu.write(0x81);
        // Semi-octet packing needs an even number of digits, so an odd-length sender gets an F
        // pad. For example, "51969" becomes "51969F".
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its two digits swapped, so "51", "96" and "9F" become the
            // bytes 0x15, 0x69 and 0xF9.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length byte counts the UTF-16BE bytes, two per character, so "482913" writes 12.
        // Only the low eight bits are written, so a body must stay within 127 characters to be
        // described correctly.
        pdu.write(text.length);
        pdu.writeBytes(text);
        // The "pdus" array and the "format" extra are what
        // Telephony.Sms.Intents.getMessagesFromIntent reads to rebuild the message.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    @Test
    public void smsWithSixDigitCodeReachesOlderAndNativeScreens() throws Exception {
        BaseApplication app = TestApp.reset();
        final List<String> codes = new ArrayList<>();
        // The receiver is registered with LocalBroadcastManager, so only in-app broadcasts reach
        // the codes list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("bundle_key_sms_otp_code"));
            }
        }, new IntentFilter("broad_cast_receiver_sms_otp_code"));

        app.sendBroadcast(incomingSms("51969", "Your OTP 482913 for mAadhaar, ref 1234567"));
        // Broadcasts are delivered on the main looper, so nothing reaches the receivers until this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        Intent older = null;
        // The recorded intents include the SMS broadcast itself, so they are filtered by action,
        // and the last match is the one kept.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("SmsMessage.intent.MAIN".equals(sent.getAction())) {
                older = sent;
            }
        }
        assertEquals("51969", older.getStringExtra("sender"));
        assertEquals("Your OTP 482913 for mAadhaar, ref 1234567", older.getStringExtra("body"));
        assertEquals(List.of("482913"), codes);
        assertEquals("482913", ActivationStore.getInstance().get("pref_key_otp_code", null));

        app.sendBroadcast(incomingSms("51969", "Verified 9876543210 REF1234"));
        shadowOf(Looper.getMainLooper()).idle();
        // The second body adds no code, so the list still holds only the first one.
        assertEquals(1, codes.size());
    }
}
