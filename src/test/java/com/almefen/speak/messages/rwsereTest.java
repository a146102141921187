/*
 * Tests rwsere, a notification listener that queues notifications from ticked apps and starts pop
 * for them. The class also holds the static helpers popTest and customappdueTest use to reset
 * shared static state, add packages, build notifications with a Play action and an optional
 * wearable Reply action, and find the broadcasts those actions send. An accepted notification
 * becomes a string in the static rwsere.listmessage laid out as sender, "<<-<", post time, "|||-",
 * sender again, "<package>", package, "###", text. Each test delivers notifications by direct
 * call, then checks that list, started activities or recorded broadcasts. The cases cover the
 * filters that drop a notification, repeats, group names, reply and play through captured actions,
 * headset and Bluetooth audio, and re-enabling the listener component.
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class rwsereTest {

    /**
     * Package ticked in "newpref" by this class's and popTest's setUp.
     */
    static final String CHAT = "com.example.chat";
    /**
     * Fixed post time in milliseconds; it appears verbatim in queued strings, and TIME / 10000
     * forms the voice-note mark.
     */
    static final long TIME = 1700000000000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private rwsere service;

    @Before
    public void setUp() {
        reset();
        install(CHAT, "Chat", 0);
        context.getSharedPreferences("newpref", 0).edit().putString(CHAT, "on").commit();
        // Created but not bound as a listener; notifications are delivered by calling
        // onNotificationPosted directly.
        service = Robolectric.buildService(rwsere.class).create().get();
    }

    /**
     * Clears the static state kept by rwsere, MyBTReceiver, ActivityRecognizedService and pop,
     * which carries over from one test to the next in the same process; each setUp calls it first
     * so list sizes start at zero and no filter flag is left on.
     */
    static void reset() {
        rwsere.listmessage.clear();
        rwsere.listmessagenorepeat.clear();
        rwsere.listNotif.clear();
        rwsere.plugjack = false;
        MyBTReceiver.checkconnected = false;
        ActivityRecognizedService.onlyvehicle = false;
        pop.activity_name = "off";
    }

    /**
     * Registers a package with the shadow PackageManager; label is the name shown for it, and
     * flags such as FLAG_SYSTEM set the app kind.
     */
    static void install(String pack, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A notification as a messaging app posts it: a Reply action for wearables and a Play action. */
    static StatusBarNotification notification(String pack, String title, String text, long time) {
        return notification(pack, title, text, time, true);
    }

    /** The same, with the Reply action only when withReply: a podcast app posts Play alone. */
    static StatusBarNotification notification(String pack, String title, String text, long time, boolean withReply) {
        Context context = RuntimeEnvironment.getApplication();
        // Play fires a plain "test.play" broadcast and is immutable, since nothing is filled into
        // it when it is sent.
        Notification.Action play = new Notification.Action.Builder(null, "Play",
                PendingIntent.getBroadcast(context, 1, new Intent("test.play"), PendingIntent.FLAG_IMMUTABLE)).build();
        Notification.Builder builder = new Notification.Builder(context, "chat")
                .setSmallIcon(R.drawable.car).setContentTitle(title).setContentText(text).addAction(play);
        if (withReply) {
            // Reply must be mutable: when it is sent, the RemoteInput result under key "text" is
            // filled into its intent, which lastBroadcast then reads back.
            Notification.Action reply = new Notification.Action.Builder(null, "Reply",
                    PendingIntent.getBroadcast(context, 0, new Intent("test.reply"), PendingIntent.FLAG_MUTABLE))
                    .addRemoteInput(new RemoteInput.Builder("text").build()).build();
            // Added only through the WearableExtender, not as a top-level action, so rwsere has to
            // find the reply there.
            builder.extend(new Notification.WearableExtender().addAction(reply));
        }
        // Id 7, tag "tag", uid 1000 and no override group; the last argument is the post time that
        // appears in queued strings.
        return new StatusBarNotification(pack, pack, 7, "tag", 1000, 0, builder.build(), Process.myUserHandle(), null, time);
    }

    /**
     * Scans every recorded broadcast and keeps the last one with this action, or null if none;
     * records pile up during a test, so the newest send wins.
     */
    static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found = sent;
            }
        }
        return found;
    }

    private void post(StatusBarNotification sbn) {
        ShadowNotificationListenerService shadow = shadowOf(service);
        // Registering the notification as active before delivery lets a cancel by rwsere show up
        // as an empty getActiveNotifications().
        shadow.addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
    }

    @Test
    public void chosenAppNotificationIsQueuedPopStartedAndCancelled() {
        post(notification(CHAT, "Mario", "Ciao", TIME));

        // With the constants this is
        // "Mario<<-<1700000000000|||-Mario<package>com.example.chat###Ciao".
        assertEquals(Collections.singletonList("Mario<<-<" + TIME + "|||-Mario<package>" + CHAT + "###Ciao"), rwsere.listmessage);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(pop.class.getName(), started.getComponent().getClassName());
        assertEquals("Mario", started.getStringExtra("mittwhatsapp"));
        assertEquals(CHAT, started.getStringExtra("packageoriginal"));
        // The notification was cancelled after being queued.
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void filtersSkipTheNotification() {
        android.content.SharedPreferences prefs = context.getSharedPreferences("preferenze", 0);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Notification ongoing = notification(CHAT, "Mario", "Uno", TIME).getNotification();
        // Ongoing notifications are skipped; id 8 keeps it distinct from the others.
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        service.onNotificationPosted(new StatusBarNotification(CHAT, CHAT, 8, "tag", 1000, 0, ongoing, Process.myUserHandle(), null, TIME));
        // This package is not ticked in "newpref", so it is dropped.
        service.onNotificationPosted(notification("com.example.other", "Mario", "Due", TIME));

        // Each following switch is turned on alone and off again before the next, so each
        // notification meets exactly one filter: AllState off, nousephone, jackin with no headset
        // plugged, connonly with nothing connected, onlyvehicle while the flag cleared by reset is
        // false, then a silent ringer.
        prefs.edit().putString("AllState", "off").commit();
        service.onNotificationPosted(notification(CHAT, "Mario", "Tre", TIME));
        prefs.edit().putString("AllState", "on").putString("nousephone", "on").commit();
        service.onNotificationPosted(notification(CHAT, "Mario", "Quattro", TIME));
        prefs.edit().putString("nousephone", "off").putString("jackin", "on").commit();
        service.onNotificationPosted(notification(CHAT, "Mario", "Cinque", TIME));
        prefs.edit().putString("jackin", "off").putString("connonly", "on").commit();
        service.onNotificationPosted(notification(CHAT, "Mario", "Sei", TIME));
        prefs.edit().putString("connonly", "off").putString("onlyvehicle", "on").commit();
        service.onNotificationPosted(notification(CHAT, "Mario", "Sette", TIME));
        prefs.edit().putString("onlyvehicle", "off").commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        service.onNotificationPosted(notification(CHAT, "Mario", "Otto", TIME));
        // All eight notifications were dropped.
        assertTrue(rwsere.listmessage.isEmpty());

        // a connected headset satisfies "connonly", unless the Bluetooth filter is active
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Enables the shadow adapter and marks the headset profile connected, which meets
        // "connonly".
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // The Bluetooth filter drops "Nove" despite the connection; once it is off, "Dieci" alone
        // is queued.
        prefs.edit().putString("connonly", "on").putString("btfiltroattivo", "on").commit();
        service.onNotificationPosted(notification(CHAT, "Mario", "Nove", TIME));
        assertTrue(rwsere.listmessage.isEmpty());
        prefs.edit().putString("btfiltroattivo", "off").commit();
        service.onNotificationPosted(notification(CHAT, "Mario", "Dieci", TIME));
        assertEquals(1, rwsere.listmessage.size());
    }

    @Test
    public void headsetPlugOpensTheJackFilter() {
        context.getSharedPreferences("preferenze", 0).edit().putString("jackin", "on").commit();
        // Plug state 1 sets the static plugjack flag, which opens the "jackin" filter; state 0
        // below clears it.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rwsere.plugjack);
        service.onNotificationPosted(notification(CHAT, "Mario", "Ciao", TIME));
        assertEquals(1, rwsere.listmessage.size());

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rwsere.plugjack);
    }

    @Test
    public void sameMessageIsNotRepeatedWithinTwelveHours() {
        service.onNotificationPosted(notification(CHAT, "Mario", "Ciao", TIME));
        // The same sender and text 1 ms later count as a repeat and are dropped.
        service.onNotificationPosted(notification(CHAT, "Mario", "Ciao", TIME + 1));
        assertEquals(1, rwsere.listmessage.size());

        // Backdates "elaps" by 13 hours, 46,800,000 ms, beyond the 12-hour window of 43,200,000
        // ms, so the same message is queued again.
        context.getSharedPreferences("elapsed", 0).edit().putLong("elaps", System.currentTimeMillis() - 13 * 3600000L).commit();
        service.onNotificationPosted(notification(CHAT, "Mario", "Ciao", TIME + 2));
        assertEquals(2, rwsere.listmessage.size());
    }

    @Test
    public void whatsappGroupsAreNamedAndSkippedWithNogroup() {
        context.getSharedPreferences("newpref", 0).edit().putString("com.whatsapp", "on").commit();
        service.onNotificationPosted(notification("com.whatsapp", "Mario @ Famiglia", "Ciao", TIME));
        // The "Name @ Group" title becomes "Name nel gruppo Group" in both name slots.
        assertEquals("Mario nel gruppo Famiglia<<-<" + TIME + "|||-Mario nel gruppo Famiglia<package>com.whatsapp###Ciao", rwsere.listmessage.get(0));

        // With "nogroup" on, group messages are dropped, so the count stays 1.
        context.getSharedPreferences("preferenze", 0).edit().putString("nogroup", "on").commit();
        service.onNotificationPosted(notification("com.whatsapp", "Anna @ Famiglia", "Salve", TIME));
        assertEquals(1, rwsere.listmessage.size());
    }

    @Test
    public void replyAndPlayBroadcastsSendTheCapturedActions() {
        service.onNotificationPosted(notification(CHAT, "Mario", "\uD83C\uDFA4 Messaggio vocale (0:07)", TIME));
        // For this TIME the mark is "<<*>>170000000"; the voice-note text is queued as "Messaggio
        // vocale" followed by it.
        String mark = "<<*>>" + (TIME / 10000);
        assertTrue(rwsere.listmessage.get(0).endsWith("###Messaggio vocale" + mark));

        // No message is queued from "Nessuno", so no reply action is fired.
        context.sendBroadcast(new Intent("com.almefen.speak.messages.reply")
                .putExtra("com.almefen.speak.messages.extra.msg", "Arrivo")
                .putExtra("com.almefen.speak.messages.extra.replyname", "Nessuno")
                .putExtra("com.almefen.speak.messages.extra.data", CHAT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastBroadcast("test.reply"));

        // Sender and package match: the captured Reply action fires with "Arrivo" under key
        // "text".
        context.sendBroadcast(new Intent("com.almefen.speak.messages.reply")
                .putExtra("com.almefen.speak.messages.extra.msg", "Arrivo")
                .putExtra("com.almefen.speak.messages.extra.replyname", "Mario")
                .putExtra("com.almefen.speak.messages.extra.data", CHAT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Arrivo", RemoteInput.getResultsFromIntent(lastBroadcast("test.reply")).getCharSequence("text").toString());

        // With no message extra and the mark as data, the captured Play action of that voice note
        // fires instead.
        context.sendBroadcast(new Intent("com.almefen.speak.messages.reply")
                .putExtra("com.almefen.speak.messages.extra.replyname", "Mario")
                .putExtra("com.almefen.speak.messages.extra.data", mark));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastBroadcast("test.play") != null);
    }

    @Test
    public void anotherAppCannotSendAReply() throws Exception {
        service.onNotificationPosted(notification(CHAT, "Mario", "Ciao", TIME));
        install("com.example.other", "Other", 0);

        // The same reply, sent from another package's context, must not reach the captured action.
        context.createPackageContext("com.example.other", 0).sendBroadcast(new Intent("com.almefen.speak.messages.reply")
                .putExtra("com.almefen.speak.messages.extra.msg", "Arrivo")
                .putExtra("com.almefen.speak.messages.extra.replyname", "Mario")
                .putExtra("com.almefen.speak.messages.extra.data", CHAT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastBroadcast("test.reply"));
    }

    @Test
    public void styledTitleIsReadAsTheSender() {
        StatusBarNotification sbn = notification(CHAT, "Mario", "Ciao", TIME);
        SpannableString styled = new SpannableString("Mario");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        // Replaces the title with a bold span.
        sbn.getNotification().extras.putCharSequence(Notification.EXTRA_TITLE, styled);

        service.onNotificationPosted(sbn);
        // Queued exactly as the plain title would be, with no trace of the styling.
        assertEquals("Mario<<-<" + TIME + "|||-Mario<package>" + CHAT + "###Ciao", rwsere.listmessage.get(0));
    }

    @Test
    public void calendarReminderWithoutTitleIsSkipped() {
        String calendar = "com.google.android.calendar";
        install(calendar, "Calendar", 0);
        context.getSharedPreferences("newpref", 0).edit().putString(calendar, "on").commit();

        // A null title from the calendar package is dropped rather than queued.
        service.onNotificationPosted(notification(calendar, null, "Riunione alle 10", TIME));
        assertTrue(rwsere.listmessage.isEmpty());
    }

    @Test
    public void mapsNotificationRoutesAudioToBluetoothUntilRemoved() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With "mapsbt" on, music playing and an ACL_CONNECTED broadcast delivered, the conditions
        // for Bluetooth routing are in place.
        context.getSharedPreferences("preferenze", 0).edit().putString("mapsbt", "on").commit();
        shadowOf(audio).setIsMusicActive(true);
        context.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        StatusBarNotification maps = notification("com.google.android.apps.maps", "Svolta a destra", "200 m", TIME);

        service.onNotificationPosted(maps);
        // A maps notification turns Bluetooth SCO on; removing it turns SCO off.
        assertTrue(audio.isBluetoothScoOn());
        service.onNotificationRemoved(maps);
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void listenerIsToggledOnlyWhenNotRunning() {
        ComponentName self = new ComponentName(context, rwsere.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = self;
        running.pid = Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The listener component starts disabled.
        context.getPackageManager().setComponentEnabledSetting(self, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The service is reported as running in this process, so the check leaves the component
        // disabled.
        shadowOf(manager).setServices(Collections.singletonList(running));
        service.checkNotificationListenerService();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(self));

        // With nothing reported running, the check re-enables the component.
        shadowOf(manager).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        service.checkNotificationListenerService();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(self));
    }
}
