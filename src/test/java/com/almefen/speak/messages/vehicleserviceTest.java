/*
 * Robolectric tests that store a value in the "preferenze" shared preferences, build
 * vehicleservice, then check its notification and whether it stops itself. The first test also
 * polls the log until the connection attempt fails.
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class vehicleserviceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns true as soon as any log entry under tag "---" equals "fail connected" exactly, and
     * false if none does, including when nothing was logged under that tag.
     */
    private static boolean failed() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("---")) {
            if (item.msg.equals("fail connected")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void autoDetectPostsItsNotificationAndConnects() throws Exception {
        // commit() writes synchronously, so the value is stored before the service is built.
        context.getSharedPreferences("preferenze", 0).edit().putString("onlyvehicle", "on").commit();
        vehicleservice service = Robolectric.buildService(vehicleservice.class).create().get();

        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(98643);
        assertEquals("Auto-Detect: On", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("98643", shown.getChannelId());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Google Play services is not installed here: the connection attempt ends in onConnectionFailed
        for (int i = 0; i < 200 && !failed(); i++) {
            // There are at most 200 passes of 50 ms, about 10 s in all, and idling the main looper
            // each time lets posted callbacks run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(failed());
    }

    @Test
    public void withBothSwitchesOffItStopsItself() {
        context.getSharedPreferences("preferenze", 0).edit().putString("checkautodetect", "off").commit();
        vehicleservice service = Robolectric.buildService(vehicleservice.class).create().get();

        // This is checked right after create(), so the service must have stopped itself during
        // creation.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.mApiClient);
    }
}
