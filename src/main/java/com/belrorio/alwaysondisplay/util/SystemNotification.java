package com.belrorio.alwaysondisplay.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrorio.alwaysondisplay.MainActivity;

public class SystemNotification {
    public static Notification getForegroundServiceNotification(
            Context context,
            String title,
            String content,
            int notificationId,
            String channelId) {
        // Channels exist only from API 26; re-creating one with the same id keeps the user's
        // existing settings rather than applying these.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /**
             * Building notification channel for APIs 26 and above,
             * with high importance and no sound.
             */
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_HIGH);
            
            // On API 26+ sound is governed by the channel, so it is silenced here as well as on
            // the builder.
            notificationChannel.setSound(null, null); //Disable notification sound

            // Initializing Notification Service
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        //Intent and pending intent for the notification.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // A PendingIntent activity start runs outside any current task, so a new task is required.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = getPendingIntent(context, notificationId, notificationIntent);

        //Small icon resolved by resource name
        int resId = context.getResources().getIdentifier("com.belrorio.alwaysondisplay:mipmap/ic_lightbulb_outline_white_18dp", null, null);

        // Uses NotificationCompat.Builder to build the notification
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title) //Title message top row.
                .setContentText(content) //Message when looking at the notification, second row
                .setSmallIcon(resId) //icon for notification
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)
                .setSound(null) // disable sound
                .build();

        return  notification;
    }

    /**
     * Setup pending intent for notification.
     *
     * @return PendingIntent
     */
    public static PendingIntent getPendingIntent(Context context, int notificationId, Intent notificationIntent) {
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23 and is required from API 31; the request code is
        // notificationId, so each id keeps its own PendingIntent, updated in place by
        // FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendingIntent = PendingIntent.getActivity(context, notificationId,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent = PendingIntent.getActivity(context, notificationId,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }
}
