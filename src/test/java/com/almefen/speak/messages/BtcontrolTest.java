/*
 * Robolectric tests of Btcontrol. They cover its static start and stop of Bluetooth SCO audio, the
 * volume it sets on the SCO stream, the audiobtnormal opt-out and the toggle on the shared
 * instance. setUp calls streamAudioStop first, so every test begins in normal mode with SCO off.
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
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

    @Before
    public void setUp() {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        prefs = context.getSharedPreferences("preferenze", 0);
        Btcontrol.streamAudioStop(context);
    }

    @Test
    public void startRoutesAudioOverScoAndStopRestoresIt() {
        // Start returns true and sets both SCO and MODE_IN_COMMUNICATION; stop returns true and
        // restores both.
        assertTrue(Btcontrol.streamAudioStart(context));
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        assertTrue(Btcontrol.streamAudioStop(context));
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    // Robolectric keeps no volume for stream 6 (Bluetooth SCO), so this one gives it a maximum of 15 and records what is set.
    private static class ScoAudio extends AudioManager {
        /**
         * -1 means no volume has been set on stream 6 yet.
         */
        int volume = -1;

        ScoAudio(Context context) {
            super(context);
        }

        @Override
        public int getStreamMaxVolume(int stream) {
            // Any other stream gets the normal maximum.
            return stream == 6 ? 15 : super.getStreamMaxVolume(stream);
        }

        @Override
        public void setStreamVolume(int stream, int index, int flags) {
            // Only records the index; no real volume is changed.
            if (stream == 6) {
                volume = index;
            }
        }
    }

    @Test
    public void volumeIsTheSavedShareBelow85OtherwiseTheMaximum() {
        final ScoAudio sco = new ScoAudio(context);
        // Wrapping the context gives Btcontrol this ScoAudio for AUDIO_SERVICE, while everything
        // else, the preferences included, comes from the app.
        Context withSco = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return Context.AUDIO_SERVICE.equals(name) ? sco : super.getSystemService(name);
            }
        };
        Btcontrol.streamAudioStart(withSco);
        // With no saved volume, the maximum of 15 is set.
        assertEquals(15, sco.volume);
        prefs.edit().putInt("volume", 50).commit();
        Btcontrol.streamAudioStart(withSco);
        // A saved 50 gives 15 * 50 / 100 = 7.5, cut down to 7.
        assertEquals(7, sco.volume);
        prefs.edit().putInt("volume", 85).commit();
        Btcontrol.streamAudioStart(withSco);
        // 85 is not below the limit, so the maximum of 15 is set and not 12.
        assertEquals(15, sco.volume);
    }

    @Test
    public void audiobtnormalLeavesTheAudioAlone() {
        prefs.edit().putBoolean("audiobtnormal", true).commit();
        // With audiobtnormal set, start returns false and changes neither SCO nor the mode.
        assertFalse(Btcontrol.streamAudioStart(context));
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void toggleSwitchesByTheSharedStatus() {
        Btcontrol control = Btcontrol.getInstance();
        control.toggleAudioStatus(context);
        assertTrue(audio.isBluetoothScoOn());
        // getStatus follows the toggle: true after the first call and false after the second.
        assertTrue(control.getStatus());
        control.toggleAudioStatus(context);
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(control.getStatus());
    }
}
