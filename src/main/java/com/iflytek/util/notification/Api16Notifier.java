/*
 * Override selected on API 16 and later. It sets the same fields as Api14Notifier, adds a
 * BigPictureStyle when an image is given, and finishes with build().
 */
package com.iflytek.util.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

public class Api16Notifier extends Api14Notifier {
    
    /**
     * Suppresses deprecation warnings raised by the builder calls in this method.
     */
    @Override
    @SuppressWarnings("deprecation")
    /* (non-Javadoc)
     * @see com.iflytek.util.notification.Api14Notifier#buildNotification(android.content.Context, int, android.graphics.Bitmap, android.content.Intent, android.content.Intent, java.lang.String, java.lang.String, boolean, android.graphics.Bitmap, android.app.PendingIntent, android.app.PendingIntent)
     */
    protected Notification buildNotification(Context context,
            int smallIconId, Bitmap bigIcon, Intent intent,
            Intent errIntent, String title, String content, boolean androidOngoing, Bitmap image,
            PendingIntent pendingIntent, PendingIntent deleteIntent) {
        
        Notification.Builder buidler = new Notification.Builder(context.getApplicationContext());
        buidler.setSmallIcon(smallIconId);
        if (bigIcon != null) {
            buidler.setLargeIcon(bigIcon);
        }
        buidler.setTicker(content);
        buidler.setWhen(System.currentTimeMillis());
        buidler.setContentText(content);
        buidler.setContentTitle(title);
        buidler.setOngoing(androidOngoing);
        buidler.setAutoCancel(!androidOngoing);
        
        // BaseNotifier.createNotificationWithBitmap passes null for image, so this style appears
        // only when another caller of buildNotification supplies a picture.
        if(image != null) {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle();
            buidler.setStyle(style.bigPicture(image));
        }
        
        buidler.setContentIntent(pendingIntent);
        // Same rule as Api14Notifier: a delete intent is attached only when errIntent and
        // deleteIntent are both present.
        if (errIntent != null && deleteIntent != null)
            buidler.setDeleteIntent(deleteIntent);
        
        return buidler.build();
    }
    
}
