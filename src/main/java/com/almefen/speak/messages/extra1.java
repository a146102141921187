/*
 * A plain mutable record with public fields and no behaviour. Only remoteInputs starts non-null,
 * as an empty list, so callers can add to it without creating it first.
 */
package com.almefen.speak.messages;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import java.util.ArrayList;

/**
 * One notification captured by rwsere, kept for the reply and play actions.
 */
public class extra1 {

    public String appName;
    public String packageName;
    public String name;
    public String contact;
    public String group;
    public String message;
    public String tag;
    public long created;
    public int id;
    public Bundle bundle;
    public NotificationCompat.Action action;
    public PendingIntent actionplay;
    public PendingIntent pendingIntent;
    public ArrayList<RemoteInput> remoteInputs = new ArrayList<>();
}
