/*
 * Turns Bluetooth on or off from activity-recognition results delivered as intents. onHandleIntent
 * extracts the probable activities, and handleDetectedActivities walks each one through a switch
 * whose cases fall through, each case checking a confidence threshold and reading the "preferenze"
 * shared preferences. Being in a vehicle or on a bicycle switches Bluetooth on and cancels the
 * shared countdown. Standing still starts a four-minute countdown whose finish can switch
 * Bluetooth off, and walking can switch it off at once. The static Timer, timealready and
 * onlyvehicle fields carry state across intents, and timealready links a still reading that starts
 * the countdown to the check made when it finishes.
 */
package com.almefen.speak.messages;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class ActivityRecognizedService extends IntentService {

    /**
     * Static, like timealready, because the system may build a new instance for each intent: a
     * countdown started for one reading is cancelled or finished for a later one. Null until the
     * no-argument constructor first runs.
     */
    static CountDownTimer Timer;
    /**
     * False after a vehicle or bicycle reading turned Bluetooth on, and true again once a still
     * reading starts the countdown; a still reading starts it only while this is false, so
     * repeated still readings do not restart it.
     */
    static boolean timealready = true;
    /**
     * Set true by vehicle or bicycle readings; cleared by running, still or tilting readings at 75
     * or more and by some walking readings.
     */
    static boolean onlyvehicle = false; //Quando è true indica che il dispositivo è a bordo di un veicolo


    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
        // 240000 ms is four minutes, with a tick each second; only the first instance builds the
        // countdown, so later instances share it rather than replacing one that may be running.
        if (Timer == null) Timer = new CountDownTimer(240000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d("---timer actrecserv", String.valueOf(millisUntilFinished));
            }

            public void onFinish() {
                SharedPreferences timeron = getApplicationContext().getSharedPreferences("preferenze", MODE_PRIVATE);
                // A preference counts as enabled when its value contains "on"; a missing value
                // (null) counts as disabled.
                String time = timeron.getString("chkdetectotimerstop", null);
                String checkautodetect = timeron.getString("checkautodetect", null);
                // Bluetooth goes off only when the stop-timer option and the auto-detect option
                // are on and timealready is still true, set when the countdown started.
                if(time!=null && time.contains("on")) {
                    if (timealready){
                            if(checkautodetect!=null && checkautodetect.contains("on")) {
                            setBluetooth(false);
                        }
                    }
                }
            }
        };

    }

    /**
     * Builds no countdown, so if only this constructor ever runs, Timer stays null.
     */
    public ActivityRecognizedService(String name){
        super (name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents without a recognition result are ignored; IntentService runs this on its worker
        // thread, one intent at a time.
        if(ActivityRecognitionResult.hasResult(intent)){
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            handleDetectedActivities(result.getProbableActivities());
        }
    }

    /**
     * Changes the adapter state only when it differs from the request and returns the result of
     * enable or disable, or true when nothing needed changing.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }

    // Le attività sotto soglia ricadono nel caso successivo
    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
        // Each activity in the list is handled in turn, so one reading can trigger several cases,
        // and a later activity can undo what an earlier one did to Bluetooth.
        for (DetectedActivity activity : probableActivities) {
            switch (activity.getType()) {
                case DetectedActivity.IN_VEHICLE: {

                    // Strictly above 70: a vehicle reading of exactly 70 falls into the bicycle
                    // case, which accepts 70 and has the same effect, except that timealready is
                    // cleared there only when Timer exists.
                    if (activity.getConfidence() > 70) {
                        onlyvehicle = true; //blocco utilizzato per continuare ad attivare anche senza camminare
                        SharedPreferences checkautodetect = getSharedPreferences("preferenze", MODE_PRIVATE);
                        String checkautodetectcheck = checkautodetect.getString("checkautodetect", null);
                        if (checkautodetectcheck !=null && checkautodetectcheck.contains("on")) {
                            setBluetooth(true);
                            if(Timer!=null) {
                                Timer.cancel();
                            }
                            timealready= false;
                        }
                        // continue skips the shared check after the switch and moves on to the
                        // next activity.
                        continue;
                    }
                }
                case DetectedActivity.ON_BICYCLE: {

                    if (activity.getConfidence() >= 70) {
                        onlyvehicle = true;
                        SharedPreferences checkautodetect = getSharedPreferences("preferenze", MODE_PRIVATE);
                        String checkautodetectcheck = checkautodetect.getString("checkautodetect", null);
                        if (checkautodetectcheck !=null && checkautodetectcheck.contains("on")) {
                            setBluetooth(true);
                            if(Timer!=null) {
                                Timer.cancel();
                                timealready= false;
                            }
                        }
                        continue;
                    }
                }
                case DetectedActivity.ON_FOOT: {

                    // A reading of 72 fails here and in every case down to TILTING, whose break
                    // leads to the check after the switch; there 72 passes 70, so it can still
                    // turn Bluetooth off.
                    if (activity.getConfidence() >= 75) {
                        SharedPreferences whenwalk = getSharedPreferences("preferenze", MODE_PRIVATE);
                        String datoagget = whenwalk.getString("chkdetectoffwwalk", null);

                        if(datoagget!=null && datoagget.contains("on")) {
                            SharedPreferences checkautodetect = getSharedPreferences("preferenze", MODE_PRIVATE);
                            String checkautodetectcheck = checkautodetect.getString("checkautodetect", null);
                            if (checkautodetectcheck !=null && checkautodetectcheck.contains("on")) {
                                setBluetooth(false);
                            }
                            // With the walk-off option on, onlyvehicle is left unchanged.
                            continue;
                        }
                        onlyvehicle = false ; //quando cammino posso anche non essere più in aereo oppure andare in bicicletta
                    }
                }
                case DetectedActivity.RUNNING: {
                    if (activity.getConfidence() >= 75) {
                        onlyvehicle = false ;
                        continue;
                    }
                }
                case DetectedActivity.STILL: {

                    if (activity.getConfidence() >= 75) {
                        SharedPreferences timeron = getSharedPreferences("preferenze", MODE_PRIVATE);
                        String time = timeron.getString("chkdetectotimerstop", null);
                        if(time!=null && time.contains("on")) {
                            if (timealready==false){
                                SharedPreferences checkautodetect = getSharedPreferences("preferenze", MODE_PRIVATE);
                                String checkautodetectcheck = checkautodetect.getString("checkautodetect", null);
                                if(checkautodetectcheck!=null && checkautodetectcheck.contains("on")) {
                                    timealready = true;
                                    // Bluetooth is not changed here; it goes off only if the
                                    // countdown finishes without a vehicle reading cancelling it
                                    // first.
                                    Timer.start();//start countdowntimer
                                }
                            }
                        }
                        onlyvehicle = false ;
                        continue;
                    }
                }
                case DetectedActivity.TILTING: {
                    if (activity.getConfidence() >= 75) {
                        onlyvehicle = false ;
                        continue;
                    }
                    break;
                }
                // WALKING goes straight to the shared check, which uses the lower threshold of 70.
                case DetectedActivity.WALKING:
                    break;
                // Any other activity type is ignored.
                default:
                    continue;
            }
            // Reached by WALKING and by any case above that fell through to TILTING's break;
            // applies the walk-off rule with a threshold of 70.
            if (activity.getConfidence() >= 70) {

                SharedPreferences whenwalk = getSharedPreferences("preferenze", MODE_PRIVATE);
                String datoagget = whenwalk.getString("chkdetectoffwwalk", null);
                if(datoagget!=null && datoagget.contains("on")) {
                    SharedPreferences checkautodetect = getSharedPreferences("preferenze", MODE_PRIVATE);
                    String checkautodetectcheck = checkautodetect.getString("checkautodetect", null);
                    if (checkautodetectcheck !=null && checkautodetectcheck.contains("on")) {
                        setBluetooth(false);
                    }
                    continue;
                }
                onlyvehicle = false ;
            }
        }
    }
}
