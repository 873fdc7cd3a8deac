package in.gov.valberio.mAadhaarPlus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import in.gov.valberio.mAadhaarPlus.util.store.ActivationStore;

/**
 * Hands each incoming SMS to the screens: to the older ones as the broadcast
 * "SmsMessage.intent.MAIN" with its sender and body, and a six-digit code in it to the native ones
 * as the local broadcast "broad_cast_receiver_sms_otp_code", kept in "pref_key_otp_code" too.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * The lookarounds require exactly six digits that are not part of a longer number. "Code
     * 123456." matches; "1234567" does not.
     */
    private static final Pattern OTP = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each message in the intent is handled on its own, one broadcast apiece.
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String body = sms.getMessageBody();
            // setPackage keeps this broadcast inside this app.
            context.sendBroadcast(new Intent("SmsMessage.intent.MAIN")
                    .setPackage(context.getPackageName())
                    .putExtra("sender", sms.getOriginatingAddress())
                    .putExtra("body", body));
            Matcher otp = OTP.matcher(body);
            // Only the first six-digit match in a message is used.
            if (otp.find()) {
                // The code is stored before the local broadcast, so a receiver reading
                // "pref_key_otp_code" finds it.
                ActivationStore.getInstance().put("pref_key_otp_code", otp.group());
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("broad_cast_receiver_sms_otp_code")
                                .putExtra("bundle_key_sms_otp_code", otp.group()));
            }
        }
    }
}
