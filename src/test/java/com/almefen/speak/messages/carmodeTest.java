/*
 * Robolectric tests of the overlay view added by the carmode service. The view appears only when
 * drawing overlays is allowed. A tap opens the store page for the Google search app until that app
 * is installed, and after that it starts speech recognition. A long press stops the service and
 * removes its notification 18356, whose title and channel name are "Car-Mode".
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class carmodeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private List<View> overlays() {
        // Reads back the views added through the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private ServiceController<carmode> start(boolean overlayAllowed) {
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        return Robolectric.buildService(carmode.class).create().startCommand(0, 1);
    }

    @Test
    public void overlayNeedsThePermission() {
        start(false);
        assertTrue(overlays().isEmpty());
        start(true);
        // Without the permission no view was added; with it, exactly one was.
        assertEquals(1, overlays().size());
    }

    @Test
    public void tapOpensVoiceSearchOrTheStore() {
        start(true);
        overlays().get(0).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With the search app absent, the tap opens its store page.
        assertEquals("market://details?id=com.google.android.googlequicksearchbox", store.getDataString());

        rwsereTest.install("com.google.android.googlequicksearchbox", "Google", 0);
        overlays().get(0).performClick();
        // Once the app is present, a tap starts two activities: the recognize-speech action first,
        // then the app's VoiceSearchActivity.
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        Intent voice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.googlequicksearchbox.VoiceSearchActivity", voice.getComponent().getClassName());
    }

    @Test
    public void longPressStopsCarMode() {
        carmode service = start(true).get();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Car-Mode", shadowOf(manager).getNotification(18356).extras.getString("android.title"));
        assertEquals("Car-Mode", manager.getNotificationChannel(shadowOf(manager).getNotification(18356).getChannelId()).getName());

        overlays().get(0).performLongClick();
        // The long press makes the service stop itself and cancel notification 18356.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(manager).getNotification(18356));
    }
}
