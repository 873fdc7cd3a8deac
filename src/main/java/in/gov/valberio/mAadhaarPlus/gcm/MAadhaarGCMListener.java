/*
 * Receives Google Cloud Messaging pushes and turns each one into an alert and a stored message.
 * onMessageReceived reads the JSON string under the "message" key and parses it into a
 * MessageBean. It then posts a notification that opens UsersGridActivity with the recipient UID
 * attached. After that it stamps the bean with the local time of receipt and inserts it through
 * MessagesDBHelper. Every notification uses the same id, so a newer message replaces the one
 * already shown.
 */
package in.gov.valberio.maadhaarplus.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.activities.UsersGridActivity;
import in.gov.valberio.maadhaarplus.beans.MessageBean;
import in.gov.valberio.maadhaarplus.util.MessagesDBHelper;

public class MAadhaarGCMListener extends GcmListenerService {

    // Id under which the notification is posted.
    public static final int NOTIFICATION_ID = 1;

    public MAadhaarGCMListener() {
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d("UID", "From: " + from);
        Log.d("UID", "Message: " + message);

        Gson gson = new Gson();
        MessageBean msgbean = gson.fromJson(message, MessageBean.class);

        // The text is the subject, " - ", then the sender, so subject "OTP" from sender "Bank"
        // shows "OTP - Bank".
        sendNotification(msgbean.getrecipient_uid(), msgbean.getsender_name(), msgbean.getSubject() + " - " + msgbean.getsender_name());
        // The notification is posted before the message is saved, so an exception while saving
        // comes after the alert is already shown.
        insertMessageinDb(msgbean);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param uid  UID of the message recipient
     * @param from sender of the message
     * @param msg  text shown in the notification
     */
    private void sendNotification(String uid, String from, String msg) {
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle bundle = new Bundle();
        // The opened activity receives this UID under the "messageforuid" key.
        bundle.putString("messageforuid", uid);
        // The bundle goes in as intent extras, replacing those of the previous notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, UsersGridActivity.class).putExtras(bundle),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Big-text style lets a long message expand past one line; the same text also serves as
        // the collapsed line and the ticker.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_label_name))
                        .setStyle(new NotificationCompat.BigTextStyle()

                                .bigText(msg))
                        .setContentText(msg)
                        .setTicker(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void insertMessageinDb(MessageBean msgbean) {
        MessagesDBHelper msgdb = new MessagesDBHelper(getApplicationContext());
        // Overwrites any msgts that came in the JSON with the moment this device received the
        // push.
        msgbean.setmsgts(System.currentTimeMillis());
        msgdb.insertMessage(msgbean);
        // Each message opens its own helper and closes it right after the single insert.
        msgdb.close();
    }
}
