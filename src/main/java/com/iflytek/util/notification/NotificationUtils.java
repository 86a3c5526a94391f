/*
 * Picks a notifier by the running API level and builds a notification with it, filling in a title
 * when none is given.
 */
package com.iflytek.util.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public final class NotificationUtils {
    
    public static BaseNotifier createNotifier() {
        int apiLevel = Build.VERSION.SDK_INT;
        // Checked from newest to oldest so each device gets the highest matching notifier.
        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {
            return new Api16Notifier();
        } else if (apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new Api14Notifier();
        } else {
            return new BaseNotifier();
        }
    }
    
    public static Notification createNotification(Context context,
            int smallIconId, Intent intent,
            Intent errIntent, String title, String content, boolean androidOngoing, boolean isService) {
        if (TextUtils.isEmpty(title)) {
            PackageManager pm = context.getPackageManager();
            // Uses the application label, so callers on this path get a title even from the
            // overrides that use the title as given.
            title = pm.getApplicationLabel(context.getApplicationInfo()).toString();
        }
        return createNotifier().createNotification(context, smallIconId,
                intent, errIntent, title, content, androidOngoing, isService);
    }
}
