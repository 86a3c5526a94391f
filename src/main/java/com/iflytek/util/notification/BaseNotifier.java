/*
 * Turns a target Intent and texts into a Notification. The public methods wrap the intent in a
 * PendingIntent and hand it to buildNotification, which subclasses override per API level. This
 * base version builds through NotificationCompat and then sets the delete intent and flags on the
 * finished object.
 */
package com.iflytek.util.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.iflytek.base.R;

public class BaseNotifier {
    
    public Notification createNotification(Context context,
            int smallIconId, Intent intent,
            Intent errIntent, String title, String content, boolean androidOngoing, boolean isService) {
        
        return createNotificationWithBitmap(context, smallIconId, null, intent, errIntent, title, content, androidOngoing, isService);
    }
    
    public Notification createNotificationWithBitmap(Context context,
            int smallIconId, Bitmap bigIcon, Intent intent,
            Intent errIntent, String title, String content, boolean androidOngoing, boolean isService) {
        
        // A null intent becomes an empty Intent so a PendingIntent can still be created from it.
        if (intent == null) {
            intent = new Intent();
        }
        
        PendingIntent pendingIntent;
        if (isService) {
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent
            // before creating this one, so earlier notifications holding it can no longer fire it.
            pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        
        // The content intent doubles as the delete intent, so when errIntent is non-null,
        // dismissing the notification fires the same target.
        PendingIntent deleteIntent = pendingIntent;
        return buildNotification(context, smallIconId, bigIcon, intent, errIntent, title, content, androidOngoing, null, pendingIntent, deleteIntent);
    }
    
    protected Notification buildNotification(Context context,
            int smallIconId, Bitmap bigIcon, Intent intent,
            Intent errIntent, String title, String content, boolean androidOngoing, Bitmap image,
            PendingIntent pendingIntent, PendingIntent deleteIntent) {
        
        String contentTitle = title;
        // Only this base version substitutes the app_name string for an empty title; the API 14
        // and 16 overrides pass the title as given.
        if (TextUtils.isEmpty(contentTitle)) {
            contentTitle = context.getString(R.string.app_name);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(smallIconId)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setContentTitle(contentTitle)
            .setContentText(content);
        
        Notification notification = builder.build();
        if (errIntent != null && deleteIntent != null) {
            notification.deleteIntent = deleteIntent;
        }
        // Flags are OR-ed in after build, so an ongoing notification stays in place and any other
        // one clears itself when tapped.
        if (androidOngoing) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        } else {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        
        return notification;
    }

}
