package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtcontrolTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AudioManager audio;
    private SharedPreferences prefs;
    private int max;

    @Before
    public void setUp() {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        prefs = context.getSharedPreferences("preferenze", 0);
        max = audio.getStreamMaxVolume(6);
        Btcontrol.streamAudioStop(context);
    }

    @Test
    public void startRoutesAudioOverScoAndStopRestoresIt() {
        prefs.edit().putInt("volume", 50).commit();
        assertTrue(Btcontrol.streamAudioStart(context));
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(50 * max / 100, audio.getStreamVolume(6));

        assertTrue(Btcontrol.streamAudioStop(context));
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void volumeIsTheMaximumWithoutASavedValueBelow85() {
        Btcontrol.streamAudioStart(context);
        assertEquals(max, audio.getStreamVolume(6));
        audio.setStreamVolume(6, 1, 0);
        prefs.edit().putInt("volume", 85).commit();
        Btcontrol.streamAudioStart(context);
        assertEquals(max, audio.getStreamVolume(6));
    }

    @Test
    public void audiobtnormalLeavesTheAudioAlone() {
        prefs.edit().putBoolean("audiobtnormal", true).commit();
        assertFalse(Btcontrol.streamAudioStart(context));
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void toggleSwitchesByTheSharedStatus() {
        Btcontrol control = Btcontrol.getInstance();
        control.toggleAudioStatus(context);
        assertTrue(audio.isBluetoothScoOn());
        assertTrue(control.getStatus());
        control.toggleAudioStatus(context);
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(control.getStatus());
    }
}
