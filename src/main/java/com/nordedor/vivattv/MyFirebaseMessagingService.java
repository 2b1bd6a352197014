/*
 * Turns each incoming Firebase message that carries a notification payload into a system
 * notification whose tap opens MainActivity; messages without that payload are ignored here.
 */
package com.nordedor.vivattv;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    // Отправка сообщения в Notification
    private void sendNotify(String msg) {

        // Необходимо определить Intent и RequestCode
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestCode = 1004;
        // The same code is used as the PendingIntent request code and is also put into the intent
        // as an extra.
        resultIntent.putExtra("requestCode", requestCode);
        resultIntent.putExtra("resultFlag", 0);

        // Отображаемая информация в строке и самом сообщении:
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestCode, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // FLAG_ONE_SHOT lets the PendingIntent fire only once, and setAutoCancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("Виват ТВ")
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent);

        // Because the id is fixed at 0, each new message replaces the previous notification
        // instead of adding another.
        int notificationId = 0;

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    // Реализация пуш в программе
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getNotification is null for messages without a notification payload, so those produce
        // neither a log line nor a notification.
        if (remoteMessage.getNotification() != null) {
            Log.d("XXX", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotify(remoteMessage.getNotification().getBody());
        }
    }
}
