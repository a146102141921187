/*
 * Shows the preference screen backed by "preferenze", starts vehicleservice and posts the status.
 * A change to one of the per-app switches copies "on" into "newpref" for every package listed for
 * that switch, or removes them all when the switch is anything else. Changing checkautodetect or
 * onlyvehicle restarts vehicleservice, and every change except to AllState sends the status again.
 * The static showNotification builds the notification whose On, Off and Car-Mode buttons send
 * broadcasts to getnotify.
 */
package com.almefen.speak.messages;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.NotificationCompat;

/**
 * The launcher: the settings switches, stored as "on"/"off" strings in "preferenze".
 */
public class menuactivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A fixed id, so each showNotification call replaces the notification already shown instead of
     * adding another.
     */
    static final int NOTIFICATION_ID = 4512;
    private static final String CHANNEL = "stato";

    // The apps' own switches and the packages that each one lets rwsere read through "newpref".
    private static final String[] APPSWITCHES = {"checkwhats", "checktg", "checkgm", "checkfb", "checkfbmess", "checkhg", "checktw", "viber"};
    /**
     * Kept in step with APPSWITCHES: entry i lists the packages for switch i, so both arrays need
     * the same order and length. For example, the third switch, "checkgm", covers three mail
     * packages.
     */
    private static final String[][] APPPACKAGES = {
            {"com.whatsapp"},
            {"org.telegram.messenger"},
            {"com.google.android.gm", "com.yahoo.mobile.client.android.mail", "com.my.mail"},
            {"com.facebook.katana", "com.facebook.lite"},
            {"com.facebook.orca"},
            {"com.google.android.talk"},
            {"com.twitter.android"},
            {"com.viber.voip"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before addPreferencesFromResource so the screen reads and writes
        // "preferenze" instead of the default preferences file.
        getPreferenceManager().setSharedPreferencesName("preferenze");
        addPreferencesFromResource(R.xml.preferenze);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only from Android 6.0 on, where these permissions are granted at run time.
            requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS}, 1);
        }
        startService(new Intent(this, vehicleservice.class));
        sendStatus();
        // Registered after sendStatus, so the first status goes out once, from here and not from
        // the listener.
        getSharedPreferences("preferenze", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no change reaches a destroyed activity.
        getSharedPreferences("preferenze", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The switch names differ, so a key matches at most one switch.
        for (int i = 0; i < APPSWITCHES.length; i++) {
            if (APPSWITCHES[i].equals(key)) {
                SharedPreferences.Editor editor = getSharedPreferences("newpref", MODE_PRIVATE).edit();
                // Any value other than exactly "on", including a missing one, counts as off. For
                // example, setting "checkfb" to "off" removes both Facebook packages from
                // "newpref".
                boolean on = "on".equals(prefs.getString(key, null));
                for (String pack : APPPACKAGES[i]) {
                    if (on) {
                        editor.putString(pack, "on");
                    } else {
                        editor.remove(pack);
                    }
                }
                editor.apply();
            }
        }
        if ("checkautodetect".equals(key) || "onlyvehicle".equals(key)) {
            // Stopping and then starting makes the service begin again after either setting
            // changes.
            stopService(new Intent(this, vehicleservice.class));
            startService(new Intent(this, vehicleservice.class));
        }
        // Any other key, the app switches included, sends the status again; a change to AllState
        // itself does not.
        if (!"AllState".equals(key)) {
            sendStatus();
        }
    }

    // getnotify rebuilds the status notification for the current "AllState".
    private void sendStatus() {
        String allState = getSharedPreferences("preferenze", MODE_PRIVATE).getString("AllState", null);
        // The state counts as off whenever the string contains "off" anywhere, so "off" sends NO
        // while null or "on" sends YES.
        sendBroadcast(statusIntent(this, allState != null && allState.contains("off") ? getnotify.NO : getnotify.YES));
    }

    private static Intent statusIntent(Context context, String action) {
        // The explicit component means only getnotify receives the broadcast, whatever the action.
        return new Intent(context, getnotify.class).setAction(action);
    }

    public static void showNotification(Context context, String title, String text, String status, int icon) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists only updates it, so calling this
            // on every post is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification reopens this activity; the three buttons use request codes 1 to
        // 3 and different actions, which keep their broadcasts apart.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(status)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, menuactivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.notonn, "On", PendingIntent.getBroadcast(context, 1, statusIntent(context, getnotify.YES), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.notoffn, "Off", PendingIntent.getBroadcast(context, 2, statusIntent(context, getnotify.NO), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.car, "Car-Mode", PendingIntent.getBroadcast(context, 3, statusIntent(context, "com.almefen.speak.messages.car"), PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
