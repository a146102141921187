/*
 * Runs the menuactivity launcher screen end to end in a single test. On start it is expected to
 * start vehicleservice and post a status notification with three actions. Its ListPreferences
 * write to "preferenze" and mirror some switches as package keys in "newpref", the last three list
 * rows open customappdue and two system settings screens, and the notification's third action
 * leads to carmode, which adds an overlay view and posts its own notification. The steps share one
 * activity and read queued start records in turn, so reordering them changes which intent each
 * assertion sees.
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class menuactivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStoresSwitchesStartsServiceAndPostsStatus() throws Exception {
        menuactivity activity = Robolectric.buildActivity(menuactivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedService takes the oldest recorded start; the launcher is expected to have
        // started vehicleservice first.
        assertEquals(vehicleservice.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Notification status = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(menuactivity.NOTIFICATION_ID);
        // Three actions; the one at index 2 is fired near the end of the test.
        assertEquals(3, status.actions.length);

        ((ListPreference) activity.findPreference("autoread")).setValue("on");
        ((ListPreference) activity.findPreference("checkgm")).setValue("on");
        assertEquals("on", context.getSharedPreferences("preferenze", 0).getString("autoread", null));
        SharedPreferences newpref = context.getSharedPreferences("newpref", 0);
        // The switches are also mirrored into "newpref" as package keys, the form customappdue and
        // rwsere read.
        assertEquals("on", newpref.getString("com.yahoo.mobile.client.android.mail", null));
        ((ListPreference) activity.findPreference("checkgm")).setValue("off");
        // Switching off removes the key rather than storing "off", so the lookup returns null.
        assertNull(newpref.getString("com.google.android.gm", null));

        ListView list = activity.getListView();
        // The three rows under test are counted back from the end, so rows added above them do not
        // shift these positions.
        int last = list.getAdapter().getCount() - 1;
        // No view and id 0 are passed; the position alone is expected to pick the action.
        list.performItemClick(null, last - 2, 0);
        assertEquals(customappdue.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, last - 1, 0);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        list.performItemClick(null, last, 0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        // the status notification's car action starts car mode
        status.actions[2].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Other service starts may be queued ahead, so the loop takes starts until carmode's
        // appears; if none does, started ends null and the assertion fails with a
        // NullPointerException.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !carmode.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(carmode.class.getName(), started.getComponent().getClassName());
        // carmode adds a window view, so overlay permission is granted before it runs.
        ShadowSettings.setCanDrawOverlays(true);
        // Runs carmode with the intent the action produced, calling onStartCommand with flags 0
        // and start id 1.
        Robolectric.buildService(carmode.class, started).create().startCommand(0, 1);
        // The shadow window manager records added views; the newest is expected to be carmode's
        // RelativeLayout overlay.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertTrue(views.get(views.size() - 1) instanceof RelativeLayout);
        assertEquals("Car-Mode", shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(18356).extras.getString(Notification.EXTRA_TITLE));
    }
}
