/*
 * Turns incoming push messages into tappable notifications that open MapActivity with the related
 * id in the intent extras. A message is handled only when its sender matches the app's configured
 * sender id and its data map is non-empty. The "type" entry chooses one of three branches:
 * message, history or bonus. Each branch needs its own id and body to be non-empty before it posts
 * anything. Any exception while building or posting is swallowed, so a malformed message is
 * dropped without a notification.
 */
package ru.meldetro.library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.MapActivity;
import ru.meldetro.meldetro.R;

public class FCMListener extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        String senderId    = message.getFrom();
        String appSenderId = getString(R.string.GCM_SENDER_ID);
        // Messages from any other sender, or messages that carry only a notification payload with
        // no data entries, are ignored.
        if (senderId.equals(appSenderId) && message.getData().size() > 0)
        {
            try
            {
                // type may be absent or hold an unknown value; in both cases none of the branches
                // match and nothing is shown.
                String type = message.getData().get("type"), body, id;
                if (type != null && type.equals("message"))
                {
                    id = message.getData().get("message_id");
                    body = message.getData().get("body");
                    if (id != null && id.length() > 0 && body != null && body.length() > 0)
                    {
                        Random random = new Random();
                        // The random number in [0, 65535) is used both as the notification id and
                        // as the PendingIntent request code. Separate notifications therefore
                        // neither replace each other nor reuse one another's extras, unless two
                        // draws happen to collide.
                        int notificationId = random.nextInt(65535);

                        // Only the "message" type sends this broadcast. Receivers registered for
                        // BROADCAST_MESSAGES_UPDATE can then refresh before the user taps
                        // anything.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getString(R.string.BROADCAST_MESSAGES_UPDATE));
                        sendBroadcast(broadcastIntent);

                        Intent resultIntent = new Intent(this, MapActivity.class);
                        // With CLEAR_TOP, an existing MapActivity in the task is brought forward
                        // and every activity above it is closed, so tapping does not stack another
                        // copy on top.
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        resultIntent.putExtra("message_id", id);

                        // Flags 0 means that a PendingIntent which already exists with the same
                        // request code and an equal intent is reused rather than updated.
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, 0);

                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // The notification is posted to the channel with this fixed id, shows the
                        // body as its text, plays the default notification sound and closes itself
                        // when tapped.
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ru.meldetro.Meldetro.Notifications").setSmallIcon(R.drawable.icon_logo_white).setContentTitle(getString(R.string.app_name)).setContentText(body).setAutoCancel(true).setSound(alarmSound).setContentIntent(resultPendingIntent);

                        // The NotificationManager comes from the application object, so the
                        // application class must be Meldetro or this cast throws and the
                        // notification is dropped.
                        NotificationManager notificationManager = ((Meldetro) getApplicationContext()).getNotificationManager();
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }
                }
                else if (type != null && type.equals("history"))
                {
                    // A history notification passes only history_id to MapActivity and sends no
                    // broadcast.
                    id = message.getData().get("history_id");
                    body = message.getData().get("body");

                    if (id != null && id.length() > 0 && body != null && body.length() > 0)
                    {
                        Random random = new Random();
                        int notificationId = random.nextInt(65535);

                        Intent resultIntent = new Intent(this, MapActivity.class);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        resultIntent.putExtra("history_id", id);

                        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, 0);

                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ru.meldetro.Meldetro.Notifications").setSmallIcon(R.drawable.icon_logo_white).setContentTitle(getString(R.string.app_name)).setContentText(body).setAutoCancel(true).setSound(alarmSound).setContentIntent(resultPendingIntent);

                        NotificationManager notificationManager = ((Meldetro) getApplicationContext()).getNotificationManager();
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }
                }
                else if (type != null && type.equals("bonus"))
                {
                    id = message.getData().get("bonus_id");
                    String bonus = message.getData().get("bonus_title");
                    body = message.getData().get("body");

                    // A bonus needs three non-empty fields, and both bonus_id and bonus_title are
                    // passed to MapActivity.
                    if (id != null && id.length() > 0 && bonus != null && bonus.length() > 0 &&  body != null && body.length() > 0)
                    {
                        Random random = new Random();
                        int notificationId = random.nextInt(65535);

                        Intent resultIntent = new Intent(this, MapActivity.class);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        resultIntent.putExtra("bonus_id", id);
                        resultIntent.putExtra("bonus_title", bonus);

                        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, 0);

                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ru.meldetro.Meldetro.Notifications").setSmallIcon(R.drawable.icon_logo_white).setContentTitle(getString(R.string.app_name)).setContentText(body).setAutoCancel(true).setSound(alarmSound).setContentIntent(resultPendingIntent);

                        NotificationManager notificationManager = ((Meldetro) getApplicationContext()).getNotificationManager();
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }
                }
            }
            catch (Exception ex) {}
        }
    }
}
