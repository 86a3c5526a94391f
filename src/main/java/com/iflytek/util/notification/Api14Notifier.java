/*
 * Supplies the buildNotification override that NotificationUtils selects on API 14 and 15. It
 * fills a Notification.Builder and finishes with getNotification, the build call available before
 * API 16.
 */
package com.iflytek.util.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Builder for API levels 14 and 15. image is ignored. An ongoing notification is not
 * auto-cancelled, any other one is.
 */
public class Api14Notifier extends BaseNotifier {
    
    @Override
    protected Notification buildNotification(Context context,
            int smallIconId, Bitmap bigIcon, Intent intent,
            Intent errIntent, String title, String content, boolean androidOngoing, Bitmap image,
            PendingIntent pendingIntent, PendingIntent deleteIntent) {
        
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        builder.setSmallIcon(smallIconId);
        if (bigIcon != null) {
            builder.setLargeIcon(bigIcon);
        }
        builder.setTicker(content);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentText(content);
        builder.setContentTitle(title);
        builder.setOngoing(androidOngoing);
        // Ongoing and auto-cancel are set as opposites, so exactly one of the two applies.
        builder.setAutoCancel(!androidOngoing);
        builder.setContentIntent(pendingIntent);
        // errIntent only gates this step. The attached PendingIntent comes from deleteIntent,
        // which BaseNotifier makes the same as the content intent.
        if (errIntent != null && deleteIntent != null)
            builder.setDeleteIntent(deleteIntent);
        return builder.getNotification();
    }
}
