/*
 * Checks that broadcasts to getnotify set "AllState" in the "preferenze" file and repost the
 * status notification under menuactivity.NOTIFICATION_ID with matching title, texts and icon.
 * fire() sends an intent, runs the main looper so the receiver handles it, then reads the
 * notification back from the shadow NotificationManager.
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class getnotifyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Notification fire(Intent intent) {
        context.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(menuactivity.NOTIFICATION_ID);
    }

    @Test
    public void onAndOffStoreAllStateAndShowTheStatus() {
        context.getSharedPreferences("preferenze", 0).edit()
                .putString("checkfb", "on").putString("autoread", "on").putString("checkautodetect", "on").commit();

        Notification on = fire(new Intent(context, getnotify.class).setAction(getnotify.YES));
        assertEquals("on", context.getSharedPreferences("preferenze", 0).getString("AllState", null));
        assertEquals("Lettura messaggi Auto Bt", on.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Facebook Sms ", on.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Lettura: ON", on.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.notonn, on.getSmallIcon().getResId());

        // The OFF intent comes from the ON notification's second action, so this also checks that
        // button's wiring; getSavedIntent returns the Intent the PendingIntent wraps.
        Notification off = fire(shadowOf(on.actions[1].actionIntent).getSavedIntent());
        assertEquals("off", context.getSharedPreferences("preferenze", 0).getString("AllState", null));
        // When off, the text line is emptied while the sub text and icon switch to their OFF
        // forms.
        assertEquals("", off.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Lettura: OFF", off.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.notoffn, off.getSmallIcon().getResId());
    }
}
