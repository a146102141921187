/*
 * Keeps one process-wide flag that turns true on an ACL connect broadcast and false on an ACL
 * disconnect; any other action leaves it as it was.
 */
package com.almefen.speak.messages;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks whether a Bluetooth device is connected, for the "connonly" filter.
 */
public class MyBTReceiver extends BroadcastReceiver {

    /**
     * Static, so all receiver instances share it, and it starts false again in a new process.
     */
    static boolean checkconnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            checkconnected = true;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            checkconnected = false;
        }
    }
}
