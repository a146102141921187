/*
 * Routes audio to and from the Bluetooth SCO link through AudioManager, setting the SCO stream
 * volume from a saved percentage. streamAudioStart and streamAudioStop do nothing when the boolean
 * preference "audiobtnormal" is true. Otherwise they record in the static mAudioStatus whether SCO
 * routing is on, and toggleAudioStatus reads that flag through getStatus to pick which of the two
 * to call. All state is static, so the lazily built single instance and the static methods share
 * it.
 */
package com.almefen.speak.messages;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public final class Btcontrol {

    public static Btcontrol mInstance = null;
    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothHeadset mBluetoothHeadset;
    private static BluetoothDevice mBluetoothDevice;
    private static boolean mAudioStatus = false;
    private static boolean isBluetoothConnected;
    private static BluetoothProfile.ServiceListener mProfileListener;


    /**
     * Always returns false without touching any adapter.
     */
    public static boolean power(boolean on)
    {
        return false;
    }

    public boolean getStatus() {
        return mAudioStatus;
    }

    private Btcontrol()
    {
    }

    /**
     * Builds the single instance on the first call and returns that same one afterwards.
     */
    static Btcontrol getInstance() {
        if (mInstance == null) {
            mInstance = new Btcontrol();
        }
        return mInstance;
    }

    public static boolean streamAudioStart(Context context) {
        SharedPreferences checkaudio = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        boolean checkaudiobol =  checkaudio.getBoolean("audiobtnormal", false);
        // When audiobtnormal is true nothing is changed, and the current mAudioStatus is returned
        // as is.
        if(!checkaudiobol) {

            try {
                AudioManager localAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (localAudioManager == null) {
                    return false;
                }
                localAudioManager.setMode(AudioManager.MODE_NORMAL);
                localAudioManager.setBluetoothScoOn(true);
                localAudioManager.startBluetoothSco();

                    // Lollipop and later use communication mode with the loudspeaker off; older
                    // releases use in-call mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        localAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        localAudioManager.setSpeakerphoneOn(false);
                    } else {
                        localAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    }

                //Imposta audio status
                mAudioStatus = true;

                // 6 = stream Bluetooth SCO
                int maxVolume = localAudioManager.getStreamMaxVolume(6);
                SharedPreferences checkvolume = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                int volumeint = checkvolume.getInt("volume", 0); //Prendo il volume salvato in percentuale
                // Integer math rounds down: with a saved 60 and a maximum of 15, 60 * 15 / 100
                // gives 9.
                int percvol = (volumeint * maxVolume) / 100; //converto la percentuale nella scala del volume
                // A missing key or a saved value of 85 or more sets full volume instead.
                if (checkvolume != null && checkvolume.contains("volume") && volumeint < 85) {
                    localAudioManager.setStreamVolume(6, percvol, 0);
                } else {
                    localAudioManager.setStreamVolume(6, maxVolume, 0); //altrimenti imposta volume al massimo
                }
            } catch (Exception ex) {
                // Any failure in the steps above clears mAudioStatus and reports false.
                System.out.println("Exception on btStart " + ex.getMessage());
                mAudioStatus = false;
                return false;
            }
        }

        return  mAudioStatus;
    }

    public static boolean streamAudioStop( Context context) {

        SharedPreferences checkaudio = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        boolean checkaudiobol =  checkaudio.getBoolean("audiobtnormal", false);
        if(!checkaudiobol) {
            try {
                //Imposta audio status
                mAudioStatus = false;
                // mAudioStatus was cleared before any audio call, so the status reads off even if
                // the steps below fail.
                AudioManager localAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if (localAudioManager == null) {
                    Log.e("---ContextaudioBTstop", "null!!!");
                    return false;
                }

                // Reverses the start steps: normal mode first, then the SCO link is stopped and
                // routing turned off.
                localAudioManager.setMode(AudioManager.MODE_NORMAL);

                localAudioManager.stopBluetoothSco();
                localAudioManager.setBluetoothScoOn(false);
                // The listener reference is dropped only when the adapter, listener and headset
                // are all set.
                if (mBluetoothAdapter != null) {
                    if (mProfileListener != null) {
                        if (mBluetoothHeadset != null) {
                            mProfileListener = null;
                        }
                    }
                }

            } catch (Exception e) {
                mAudioStatus = false;
                return false;
            }
        }
        // Also true when audiobtnormal is true and nothing was done.
        return  true;
    }

    protected void toggleAudioStatus( Context context) {
        // Chooses by the last recorded status, not by the actual audio state.
        if(getStatus())
            streamAudioStop(context);
        else
            streamAudioStart(context);
    }
}
