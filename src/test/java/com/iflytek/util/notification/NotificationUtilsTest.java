/*
 * Builds notifications at Robolectric's API level through NotificationUtils and through
 * BaseNotifier, then reads back their extras, intents and flags. In every case checked, the first
 * boolean after the text sets FLAG_ONGOING_EVENT and the second sets FLAG_AUTO_CANCEL. An empty or
 * null title falls back to "Game".
 */
package com.iflytek.util.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildsNotificationForThisApiLevel() {
        Notification n = NotificationUtils.createNotification(context, android.R.drawable.ic_dialog_info,
                new Intent("open"), new Intent("err"), "Title", "Text", true, false);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.contentIntent);
        // deleteIntent follows the error intent: it is set here and in the BaseNotifier case,
        // where an error intent is given, and null below, where it is null.
        assertNotNull(n.deleteIntent);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        Notification plain = NotificationUtils.createNotification(context, android.R.drawable.ic_dialog_info,
                null, null, "", "Text", false, true);
        assertEquals("Game", plain.extras.getString(Notification.EXTRA_TITLE));
        assertNull(plain.deleteIntent);
        assertTrue((plain.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void baseNotifierFallsBackToAppNameAndSetsFlags() {
        // No open intent and a null title, with ongoing true and auto-cancel false.
        Notification n = new BaseNotifier().createNotification(context, android.R.drawable.ic_dialog_info,
                null, new Intent("err"), null, "Text", true, false);
        assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) == 0);
        assertNotNull(n.deleteIntent);
    }
}
