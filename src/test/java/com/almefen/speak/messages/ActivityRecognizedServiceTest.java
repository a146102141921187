/*
 * Robolectric tests that give ActivityRecognizedService serialized activity-recognition results
 * and then check the Bluetooth adapter and the static onlyvehicle flag. setUp turns
 * checkautodetect on and resets the service's static fields, since static state would otherwise
 * carry over between tests. The countdown test builds a new service before each detection and
 * moves the main looper's clock forward. It checks that Bluetooth goes off only some minutes after
 * driving stops, and that driving again in between restarts the wait.
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognizedServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private SharedPreferences prefs;
    private ServiceController<ActivityRecognizedService> controller;

    @Before
    public void setUp() {
        ActivityRecognizedService.onlyvehicle = false;
        // Puts the service's static fields back to the same values before each test, because
        // statics outlive a single test in one JVM.
        ActivityRecognizedService.Timer = null;
        ActivityRecognizedService.timealready = true;
        prefs = context.getSharedPreferences("preferenze", 0);
        // commit rather than apply, so the value is written before the service reads it.
        prefs.edit().putString("checkautodetect", "on").commit();
        controller = Robolectric.buildService(ActivityRecognizedService.class).create();
    }

    // What Google Play services delivers through the PendingIntent that vehicleservice registers.
    private void detected(int type, int confidence) {
        Intent intent = new Intent(context, ActivityRecognizedService.class);
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence), 1000L, 1000L);
        // The result goes in as serialized bytes under the extra key it is read back from.
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(result));
        // Delivers the intent, then idles every looper so anything the service posted runs before
        // the assertions.
        controller.withIntent(intent).startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void drivingTurnsBluetoothOnAndMarksTheVehicle() {
        // The adapter starts off; a confident IN_VEHICLE turns it on and sets onlyvehicle.
        detected(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(adapter.isEnabled());
        assertTrue(ActivityRecognizedService.onlyvehicle);
    }

    @Test
    public void walkingTurnsBluetoothOffWithChkdetectoffwwalk() {
        adapter.enable();
        detected(DetectedActivity.WALKING, 80);
        // Without chkdetectoffwwalk, walking leaves the adapter on; the same event with the switch
        // on turns it off.
        assertTrue(adapter.isEnabled());
        prefs.edit().putString("chkdetectoffwwalk", "on").commit();
        detected(DetectedActivity.WALKING, 80);
        assertFalse(adapter.isEnabled());
    }

    // The system builds a new service instance whenever the last one has finished its intents.
    @Test
    public void standingStillAfterDrivingTurnsBluetoothOffWhenTheCountdownEnds() {
        prefs.edit().putString("chkdetectotimerstop", "on").commit();
        detected(DetectedActivity.IN_VEHICLE, 90);
        controller = Robolectric.buildService(ActivityRecognizedService.class).create();
        detected(DetectedActivity.STILL, 90);
        // Standing still clears onlyvehicle at once, while Bluetooth waits for the countdown.
        assertFalse(ActivityRecognizedService.onlyvehicle);
        // Two minutes of the first countdown pass before driving starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // driving again cancels the countdown; stopping again starts it afresh
        controller = Robolectric.buildService(ActivityRecognizedService.class).create();
        detected(DetectedActivity.IN_VEHICLE, 90);
        controller = Robolectric.buildService(ActivityRecognizedService.class).create();
        detected(DetectedActivity.STILL, 90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // Three minutes after the second stop the adapter is still on; two more minutes end the
        // countdown and turn it off.
        assertTrue(adapter.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void nothingSwitchesWithAutoDetectOff() {
        prefs.edit().putString("checkautodetect", "off").commit();
        detected(DetectedActivity.IN_VEHICLE, 90);
        // With checkautodetect off, even a confident IN_VEHICLE leaves the adapter off.
        assertFalse(adapter.isEnabled());
    }
}
