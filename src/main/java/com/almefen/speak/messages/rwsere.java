package com.almefen.speak.messages;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class rwsere extends NotificationListenerService {

    /**
     * Shared by every instance and by outside callers: one extra1 entry per captured notification
     * that had a reply action or a play intent, in arrival order. getNotifyte, getNotifyteplay and
     * checkifreply search it from index 0, so the oldest matching entry wins. playnuovo removes
     * single entries, and replyToNotification and playNotification empty it once it holds more
     * than 5000 entries.
     */
    public static ArrayList<extra1> listNotif = new ArrayList<>();
    private static final String LOG_TAG = "Notification";
    protected static final String TAG = null;
    /**
     * Queue of records built in onNotificationPosted, in the form
     * name<<-<postTime|||-name<package>packageName###message, appended through storemessage. Its
     * being non-empty is the condition the pop launches test, so records from earlier
     * notifications also count.
     */
    public static List<String> listmessage = new ArrayList<>();
    /**
     * Same record format as listmessage, but each record is written before the vehicle and ringer
     * checks, so a message seen once is treated as a repeat by checkifexist even if it was never
     * queued. onNotificationPosted empties it whenever the 12-hour window rolls over.
     */
    public static List<String> listmessagenorepeat = new ArrayList<>();
    /**
     * Replaced wholesale by applicationsReceiver with the package list carried in that broadcast's
     * extra; starts as an empty list.
     */
    private ArrayList<String> ListPackageNames = new ArrayList<>();
    /**
     * Title, big text and text read from the notification's inflated layout by
     * getViewNotification. Each is null until that method runs and is set back to null when its
     * view is missing. onNotificationPosted uses them as fallbacks when the extras have no title
     * or text.
     */
    private String NOTIFICATION_TITLE = null;
    private String NOTIFICATION_TEXT = null;
    private String NOTIFICATION_BIG_TEXT = null;
    /**
     * Package names, or fragments such as TELEGRAM, CALENDAR and CHROME, compared against
     * sbn.getPackageName(). Some tests use equals and others use contains, so a fragment like
     * "telegram" matches real package names through contains, not through equals.
     */
    private String MESSENGER = "com.facebook.orca";
    private String FACEBOOK = "com.facebook.katana";
    private String TELEGRAM = "telegram";
    private String FACEBOOKLITE = "com.facebook.lite";
    private String GMAIL = "com.google.android.gm";
    private String YAHOOMAIL = "com.yahoo.mobile.client.android.mail";
    private String MYMAIL = "com.my.mail";
    private String WHATSAPP = "com.whatsapp";
    private String HANGOUTS = "com.google.android.talk";
    private String VIBER = "com.viber.voip";
    private String CALENDAR = "calendar";
    private String TWITTER = "com.twitter.android";
    private String CHROME = "chrome";
    /**
     * No-repeat window in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000, that is 12 hours.
     */
    private final static long ElapsedTime = 43200000;
    /**
     * replyToNotification sets this to false at its start and to true only after the reply
     * PendingIntent was sent without a CanceledException. Being static, the value is shared by
     * every instance.
     */
    static boolean confirmsend;
    private String[] msgBifercator;
    /**
     * Package of the default SMS app, captured once in onCreate. The SMS branch checks it for null
     * before calling contains with it.
     */
    private String smsdefault;
    private PackageManager packageManager = null;
    private StringBuilder sb;
    private Context context = null;
    String MESSAGEFORCHECK;
    private Set<String> myStrings;
    private CharSequence messageforcheck;
    /**
     * Play intent from the most recent notification action titled Play, Riproduci, Jugar or
     * Spielen. Because it is a field and not a local, it outlives the call that set it, and it is
     * one of the two conditions for storing each extra1 entry.
     */
    private PendingIntent getactionplay;
    private PendingIntent getaction;
    private CountDownTimer timer;
    private boolean abilitata;
    /**
     * Set once a Maps notification arrives while music is active and the "mapsbt" setting is on.
     * While true, further Maps notifications start nothing. onCreate and onNotificationRemoved set
     * it back to false.
     */
    boolean mapstrue;
    /**
     * Headset-jack state written by HeadsetPlugReceiver and read by every gate whose "jackin"
     * setting contains "on". It starts false, so the jack counts as unplugged until a plug
     * broadcast with state 1 arrives.
     */
    static boolean plugjack;
    private boolean customistrue;
    private boolean replied;
    protected Handler handler;
    RemoteInput[] remoteInputs;
    static AudioManager mAudioManager;
    /**
     * Action intent of the first action whose title contains answer, rispondi, accetta, responder
     * or antworten. It is static, so it keeps the last such intent across notifications and
     * instances.
     */
    static PendingIntent answercall;
    BroadcastReceiver receiver;
    List<String> list;

    public rwsere() {
    }

    /**
     * Registers the headset-plug receiver and the reply/play receiver, writes an empty "serviceok"
     * entry into "newpref", and caches the application context, package manager and default SMS
     * package. popReceiver is registered with the REPLY permission, so only broadcasts from
     * senders that hold it are delivered.
     */
    public void onCreate() {
        mapstrue = false;
        // headset plug receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        receiver = new HeadsetPlugReceiver();
        registerReceiver(receiver, filter);

        SharedPreferences prefs = getSharedPreferences("newpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the presence of the key matters, which is why the value is empty; onDestroy removes
        // the key again.
        editor.putString("serviceok", "");
        editor.apply();
        Log.d("---***", "Created NotificationService");
        //register pop receiver
        registerReceiver(popReceiver, new IntentFilter("com.almefen.speak.messages.reply"), "com.almefen.speak.messages.permission.REPLY", null);

        // context is the application context, used for preferences, system services and for
        // starting pop from outside an activity, which is why every pop intent adds
        // FLAG_ACTIVITY_NEW_TASK.
        context = getApplicationContext();
        packageManager = getPackageManager();
        smsdefault = "";
        // Telephony.Sms.getDefaultSmsPackage may return null, for example when no SMS app is set
        // as default; later tests check for that.
        smsdefault = Telephony.Sms.getDefaultSmsPackage(this);
        super.onCreate();
    }

    /**
     * Unregisters the two receivers registered in onCreate, then deletes the "serviceok" marker
     * with commit, which writes synchronously instead of in the background like apply.
     */
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");

        if (popReceiver != null) {
            unregisterReceiver(popReceiver);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        stopSelf();

        SharedPreferences settings = getSharedPreferences("newpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.remove("serviceok");
            editor.commit();
        } catch (Exception ey) {
            Log.d("---ERROR DELETE", ey.getMessage());
        }

        super.onDestroy();
    }

    //notification received
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Handles one posted notification. Early returns drop it when "nousephone" is on and the
        // screen is interactive, when it is an ongoing event, when AllState contains "off", when
        // the headset gate fails, or when the ringer is silent. After that, per-app branches fill
        // NAME and MESSAGE, and the enabled-app paths de-duplicate, queue records, may start pop
        // and cancel the original notification.
        Log.d("---***", "new notify");

        SharedPreferences menuprefa = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        String nousephone = menuprefa.getString("nousephone", null);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PowerManager.isInteractive exists from API 20 (KITKAT_WATCH); older releases fall back
        // to isScreenOn. With the setting on, nothing is handled while the screen is in use.
        if (nousephone != null && nousephone.contains("on") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn())) {
            return;
        }

        //skip ongoing notification
        if ((sbn != null) || (sbn.getNotification() != null)) {
            // Ongoing notifications return here, before the answer-call scan, so answercall is
            // only taken from notifications without FLAG_ONGOING_EVENT.
            if ((sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                Log.d("---", "return ong");
                return;
            }
        }

        //bt connection
        String checksoloconbtconn1 = menuprefa.getString("connonly", null);
        AudioManager audio1 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //if OFF state
        String AllStatea = menuprefa.getString("AllState", null);
        if (AllStatea != null && AllStatea.contains("off")) {
            Log.d("---", "return is OFF!");
            return;
        }

        //headset setting
        String jackstringverify1 = menuprefa.getString("jackin", null);

        //check bt / wifi / plug Jack | Jack connected - true
        abilitata = false;
        // Headset gate, written out again with the same shape for every later check. With jack =
        // "jackin" and bt = "connonly", it passes when each is null or contains "off", when jack
        // contains "on" and plugjack is true, or when bt contains "on" and a Bluetooth connection
        // is reported. Example: jack "on", bt "off", jack unplugged: every clause fails and the
        // method returns. A value such as "" that contains neither word satisfies no clause.
        // realtimeBluetoothHeadset runs only when MyBTReceiver.checkconnected is false.
        if ((jackstringverify1 == null && checksoloconbtconn1 == null) || jackstringverify1 != null && jackstringverify1.contains("off") && checksoloconbtconn1 != null && checksoloconbtconn1.contains("off") || (checksoloconbtconn1 == null && jackstringverify1 != null && jackstringverify1.contains("off")) || (jackstringverify1 == null && checksoloconbtconn1 != null && checksoloconbtconn1.contains("off")) || (jackstringverify1 != null && jackstringverify1.contains("on") && plugjack == true) || (checksoloconbtconn1 != null && checksoloconbtconn1.contains("on")
                && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(this)))) {
            abilitata = true;
        }
        if (abilitata == false) {
            Log.d("---", "abilit False!");
            return;
        }

        // audio off
        if (audio1.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            Log.d("---", "return Silence mode!");
            return;
        }

        //reset the no-repeat list every 12 hours
        SharedPreferences elapstime = getSharedPreferences("elapsed", Context.MODE_PRIVATE);
        // elaps holds the time of the last reset, and 0 means no reset yet, so the first call
        // starts the window. Example: last reset at time t; a notification at t + 13 h exceeds
        // 43,200,000 ms, so the timestamp becomes now and listmessagenorepeat is emptied, while
        // one at t + 11 h leaves both alone.
        Long elaps = elapstime.getLong("elaps", 0);
        if (elaps == 0 || elaps != 0 && (System.currentTimeMillis() - elaps) > ElapsedTime) {
            SharedPreferences.Editor editor = elapstime.edit();
            editor.putLong("elaps", System.currentTimeMillis());
            editor.apply();
            if (listmessagenorepeat != null) {
                listmessagenorepeat.clear();
            }
        }
        Notification notification = sbn.getNotification();
        String packageName = sbn.getPackageName();
        // getAppName returns the package's label, or "App" when the package is unknown.
        String appName = getAppName(packageName);

        ListPackageNames.contains(packageName);

        //store the answer call action
        try {
            // Lowercases each action title and keeps the first one containing an answer word.
            // Exceptions from odd action data are printed and do not stop the rest of the method.
            if (sbn.getNotification().actions != null) {
                for (Notification.Action actioncall : sbn.getNotification().actions) {
                    if ((actioncall.title != null && actioncall.title.toString().toLowerCase().contains("answer")) || (actioncall.title != null && actioncall.title.toString().toLowerCase().contains("rispondi")) || (actioncall.title != null && actioncall.title.toString().toLowerCase().contains("accetta")) || (actioncall.title != null && actioncall.title.toString().toLowerCase().contains("responder")) || (actioncall.title != null && actioncall.title.toString().toLowerCase().contains("antworten"))) {
                        answercall = actioncall.actionIntent;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //maps - vocal
        if (packageName.contains("maps")) {
            // For any package containing "maps": when "mapsbt" is on, AllState is not off,
            // mapstrue is false and music is playing, mapstrue is set. Btcontrol.streamAudioStart
            // is called only if a Bluetooth headset is connected. mapstrue is set before that
            // check, so without a headset nothing starts, and later Maps notifications are still
            // passed over until onNotificationRemoved resets the flag.
            Log.d("---", "maps detect");

            SharedPreferences settingsa = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
            String audiomaps = settingsa.getString("mapsbt", null);
            if (audiomaps != null && audiomaps.contains("on")) {
                String AllState = settingsa.getString("AllState", null);
                if (AllState == null || !AllState.contains("off")) {
                    if (mapstrue == false) {
                        if ((isMusicActive(context))) {
                            mapstrue = true;
                            if (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context)) {
                                Btcontrol.streamAudioStart(context);
                                Log.d("---", "on");
                            }
                        }
                    }
                }
            }
        }

        // The whole extraction below runs inside this test. Its clauses are joined by ||, so one
        // true clause is enough; for "com.whatsapp", the clause !packageName.contains(TELEGRAM) is
        // already true.
        if (!packageName.contains(WHATSAPP) || !packageName.contains(TELEGRAM) || !packageName.contains(MESSENGER) || !packageName.contains(FACEBOOK) || !packageName.contains(FACEBOOKLITE) || !packageName.contains(GMAIL) || !packageName.contains(YAHOOMAIL) || !packageName.contains(MYMAIL) || !packageName.contains(CALENDAR) || !packageName.contains(VIBER) || !packageName.contains(TWITTER) || !packageName.contains(CHROME) || loadPreferencesData(packageName) == null || !packageName.toLowerCase().contains("mail") || packageName.contains(HANGOUTS)) {

            // getAction gives the first wearable reply action, or null. A non-null result is one
            // of the two conditions for storing an extra1 entry, and replyToNotification later
            // uses it to send text.
            NotificationCompat.Action action = getAction(notification);
            Bundle extras = notification.extras;

            String title = null;
            String message = null;
            String subtext = null;
            String summarytext = null;
            String infotext = null;
            try {
                // The cast to String throws ClassCastException when the ticker is another
                // CharSequence type, such as a styled span. The catch only logs, and this local is
                // not read afterwards.
                if (sbn.getNotification().tickerText != null) {
                    String tickerText = (String) sbn.getNotification().tickerText;
                }
            } catch (Exception e) {
                Log.d("Notification", "Notification does not have tickerText");
            }
            // Concatenating with "" turns a null tag into the four-letter string "null", so tag
            // itself is never null.
            String tag = "" + sbn.getTag();
            long time = sbn.getPostTime();
            int id = sbn.getId();

            // The android.* keys are the platform values of EXTRA_TITLE, EXTRA_TEXT,
            // EXTRA_SUB_TEXT, EXTRA_SUMMARY_TEXT and EXTRA_INFO_TEXT. Each is converted only when
            // present, so a missing key leaves its local null.
            if (extras.getCharSequence("android.title") != null) {
                title = extras.getCharSequence("android.title").toString();
            }

            if (extras.getCharSequence("android.text") != null) {
                message = extras.getCharSequence("android.text").toString();
            }

            if (extras.getCharSequence("android.subText") != null) {
                subtext = extras.getCharSequence("android.subText").toString();
            }
            if (extras.getCharSequence("android.summaryText") != null) {
                summarytext = extras.getCharSequence("android.summaryText").toString();
            }
            if (extras.getCharSequence("android.infoText") != null) {
                infotext = extras.getCharSequence("android.infoText").toString();
            }

            Log.d("Notification", "notification" + message + " from:" + packageName);

            Log.d("Notification", "app name: " + appName);
            Log.d("Notification", "title: " + title);
            Log.d("Notification", "message: " + message);
            Log.d("Notification", "tag: " + tag);
            Log.d("Notification", "id: " + id);

            // The per-app branches below fill these four values. MESSAGE starts as "", not null,
            // so the later toString and contains calls have a value when no branch assigns it.
            String NAME = null;
            String CONTACT = null;
            String MESSAGE = "";
            String GROUP = null;

            // Messenger: NAME is the title, else the layout title. MESSAGE comes from android.text
            // first, then the layout big text, then the layout text.
            if (packageName.equals(MESSENGER)) {
                if (title != null) {
                    NAME = title;
                } else {
                    NAME = NOTIFICATION_TITLE;
                }
                if (message != null) {
                    MESSAGE = message;
                } else if (NOTIFICATION_BIG_TEXT != null) {
                    MESSAGE = NOTIFICATION_BIG_TEXT;
                } else if (NOTIFICATION_TEXT != null) {
                    MESSAGE = NOTIFICATION_TEXT;
                }
            }

            //hangouts
            else if (packageName.equals(HANGOUTS)) {

                // Hangouts: checkkk is a constant false, so a missing title leaves NAME null.
                // CONTACT takes the summary text, otherwise the layout text.
                boolean checkkk = false;

                if (title != null) {
                    NAME = title;
                } else if (checkkk) {
                    NAME = NOTIFICATION_TITLE;
                }
                if (summarytext != null) {
                    CONTACT = summarytext;
                } else if (NOTIFICATION_TEXT != null) {
                    CONTACT = NOTIFICATION_TEXT;
                }
                if (message != null) {

                    MESSAGE = message;
                    if (MESSAGE != null) {
                        try {
                            // The count pattern only logs. For "3 new messages" it matches (digits
                            // "3", any one character, then the phrase), and MESSAGE keeps that
                            // text unchanged.
                            if (MESSAGE.toString().toLowerCase().matches(".*(\\d+).(nuovo messaggio|nuovi messaggi|new messages|new message|nuevo mensaje|nuevos mensajes|neue nachricht|neue nachrichten).*")) {
                                Log.d("---", "ignoring message 1 DISABLE");
                            }
                        } catch (Exception ef) {
                            Log.w(LOG_TAG, "regex error: " + ef.getMessage());
                        }
                    }
                } else if (NOTIFICATION_BIG_TEXT != null) {
                    MESSAGE = NOTIFICATION_BIG_TEXT;
                    if (MESSAGE != null) {
                        try {
                            if (MESSAGE.toString().toLowerCase().matches(".*(\\d+).(nuovo messaggio|nuovi messaggi|new messages|new message|nuevo mensaje|nuevos mensajes|neue nachricht|neue nachrichten).*")) {
                                Log.d(LOG_TAG, "ignoring message DISABLE");
                            }
                        } catch (Exception ef) {
                            Log.w(LOG_TAG, "regex error: " + ef.getMessage());
                        }
                    }
                }
            } else if ((packageName != null && packageName.contains("mms")) || (packageName != null && smsdefault != null && packageName.contains(smsdefault))) {
                // Reached for packages containing "mms" or equal to or containing the default SMS
                // package. It evaluates the AllState, "funzabolita", headset, ringer, activecall
                // and "autoread" settings again, while NAME, CONTACT and MESSAGE keep their
                // initial values through this branch.
                SharedPreferences menupref1 = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                //bt connection
                String checksoloconbtconn = menupref1.getString("connonly", null);

                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                //if is OFF state
                String AllState = menupref1.getString("AllState", null);
                if (AllState == null || !AllState.contains("off")) {

                    //check notification drop / open app
                    String noopen = menupref1.getString("funzabolita", null);
                    if (noopen == null || noopen != null && noopen.contains("off")) {

                        //check headset plugged in
                        String jackstringverify = menupref1.getString("jackin", null);

                        //bt || headset check
                        if ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                                && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context)))) {
                            if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {

                                boolean activecallcheck = menupref1.getBoolean("activecall", false);
                                if (!activecallcheck) {
                                    if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                        String checkstringsms = menupref1.getString("autoread", null);
                                        if (checkstringsms != null && checkstringsms.contains("on") && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        }
                                    }
                                }
                            }
                            boolean activecallcheck = menupref1.getBoolean("activecall", false);
                            if (!activecallcheck) {
                                String checkstringsms = menupref1.getString("autoread", null);
                                if (checkstringsms != null && checkstringsms.contains("on")) {
                                    if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //[[[WHATSAPP]]]
            else if (packageName.equals(WHATSAPP)) {
                // WhatsApp title split. Example: "Sender @ Team" splits on "@" into "Sender " and
                // " Team", which become NAME and GROUP untrimmed. A title ending in "@" splits
                // into one piece, so NAME and GROUP stay null.
                if (title != null) {

                    if (title != null && title.contains("@")) {
                        String[] splitText = title.split("@");
                        if (splitText.length > 1) {
                            NAME = splitText[0];
                            GROUP = splitText[1];
                        }
                        String checknogruppi;
                        final SharedPreferences mypref = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                        checknogruppi = mypref.getString("nogroup", null);
                        if (checknogruppi != null && checknogruppi.contains("on")) {
                        }
                    } else {
                        NAME = title;
                    }
                } else if (NOTIFICATION_TITLE != null) {
                    // This branch runs only when title is null, so the inner "@" test is false and
                    // NAME takes NOTIFICATION_TITLE.
                    if (title != null && title.contains("@")) {
                        String[] splitext = NOTIFICATION_TITLE.split("(.+)@(.+)");
                        if (splitext.length > 1) {
                            NAME = splitext[0];
                            GROUP = splitext[1];
                        }
                        NAME = splitext[0];
                        GROUP = splitext[1];
                        String checknogruppi;
                        final SharedPreferences mypref = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                        checknogruppi = mypref.getString("nogroup", null);
                        if (checknogruppi != null && checknogruppi.contains("on")) {
                        }

                    } else {
                        if (NOTIFICATION_TITLE != null) {
                            NAME = NOTIFICATION_TITLE;
                        }
                    }
                } else if (title != null) {
                    NAME = title;
                }
                // WhatsApp prefers the layout big text and layout text over android.text, the
                // reverse of Messenger's order.
                if (NOTIFICATION_BIG_TEXT != null) {
                    MESSAGE = NOTIFICATION_BIG_TEXT;
                } else if (NOTIFICATION_TEXT != null) {
                    MESSAGE = NOTIFICATION_TEXT;
                } else if (message != null) {
                    MESSAGE = message;
                }
            } else {
                // Any other package: NAME is the title or the layout title; MESSAGE is the first
                // non-null of big text, android.text and layout text.
                if (title != null) {
                    NAME = title;
                } else if (NOTIFICATION_TITLE != null) {
                    NAME = NOTIFICATION_TITLE;
                }

                if (NOTIFICATION_BIG_TEXT != null) {
                    MESSAGE = NOTIFICATION_BIG_TEXT;
                } else if (message != null) {
                    MESSAGE = message;
                } else if (NOTIFICATION_TEXT != null) {
                    MESSAGE = NOTIFICATION_TEXT;
                }
            }

            //save in shared preferences whatsapp group name
            if (title != null && title.contains("@") && (packageName != null && packageName.contains("whatsapp"))) {
                // Learns WhatsApp group names as keys of the "group" preferences, which
                // checkifgroup scans. The key is the text after the last "@", trimmed, so "Sender
                // @ Team" stores "Team". The value set only gets an empty string added, and
                // checkifgroup reads the keys alone.
                SharedPreferences sett1 = getSharedPreferences("group", MODE_PRIVATE);
                SharedPreferences.Editor editor1 = sett1.edit();
                Set<String> myStrings1 = sett1.getStringSet(title.replaceAll(".*@", "").trim(), new HashSet<String>());
                myStrings1.add("");
                editor1.putStringSet(title.replaceAll(".*@", "").trim(), myStrings1);

                editor1.apply();
            }

            if ((MESSAGE != null && MESSAGE.toString().contains("@"))) {
            }

            //ticker text
            String tickerTextnew = null;
            // The ticker is read again with toString, which accepts any CharSequence, so it is
            // available for the WhatsApp group test below.
            try {
                if (sbn.getNotification().tickerText != null) {
                    tickerTextnew = sbn.getNotification().tickerText.toString();
                }
            } catch (Exception e) {
            }

            // A ticker containing "@" marks a WhatsApp group message. NAME becomes sender, label
            // and title: MESSAGE "Sender: hi", label text L and title "Team" give "Sender L Team".
            // MESSAGE then loses everything up to its last colon, leaving " hi". If one of the
            // three media markers is present, only the second pattern runs, and it strips up to
            // the last ": ".
            if ((packageName != null && packageName.contains("whatsapp"))) {
                if (tickerTextnew != null && tickerTextnew != "" && tickerTextnew.contains("@")) {
                    NAME = (MESSAGE.toString().replaceAll(":.*", "") + " " + context.getString(R.string.stringgruppo).replaceAll(":.*", "") + " " + title);
                    if (MESSAGE != null && !MESSAGE.toString().contains("\uD83D\uDCF7") && !MESSAGE.toString().contains("\uD83C\uDFA5") && !MESSAGE.toString().contains("\uD83C\uDFA4")) {
                        MESSAGE = MESSAGE.toString().replaceAll("^.*:", "");
                    }
                    MESSAGE = MESSAGE.toString().replaceAll("^.*: ", "");
                } else {
                    if (title != null) {
                        NAME = title;
                    }
                }
            } else {
                // Outside that WhatsApp group case, a non-null title replaces whatever NAME the
                // per-app branch chose.
                if (title != null) {
                    NAME = title;
                }
            }

            // For every action titled exactly Riproduci, Play, Jugar or Spielen (ignoring case),
            // its intent becomes getactionplay, media markers in MESSAGE are rewritten, and an
            // extra1 entry is stored so a later play request can fire the intent by name and
            // package.
            try {
                if (sbn.getNotification().actions != null && sbn.getNotification().actions != null) {
                    for (Notification.Action action1 : sbn.getNotification().actions) {

                        if ((action1.title != null && action1.title.toString().equalsIgnoreCase("Riproduci")) || (action1.title != null && action1.title.toString().equalsIgnoreCase("Play")) || (action1.title != null && action1.title.toString().equalsIgnoreCase("Jugar")) || (action1.title != null && action1.title.toString().equalsIgnoreCase("Spielen"))) {
                            Log.d("---action loop", action1.title.toString());
                            getactionplay = action1.actionIntent;
                            if (MESSAGE != null && MESSAGE.toString().contains("\uD83C\uDFA4")) {
                                // Voice rewrite: a first line containing one of the four voice
                                // phrases is replaced by R.string.stringmessvocale, and "<<*>>"
                                // plus postTime/10000 is appended. Example: postTime 123456789
                                // gives the suffix "<<*>>12345".
                                String addifvocal = "<<*>>" + (time / 10000);
                                MESSAGE = MESSAGE.toString().replaceAll("^.*Messaggio vocale.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Voice message.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Mensaje de voz.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Sprachnachricht.*", getResources().getString(R.string.stringmessvocale)) + addifvocal;
                            }

                            if (MESSAGE != null && MESSAGE.toString().toLowerCase().contains("\uD83D\uDCF7")) {
                                // Concatenation runs left to right on a String, so 1500 is
                                // appended as text, not added. With postTime 123456789: "<<*>>" +
                                // 12345 + 1500 = "<<*>>123451500". A first line holding "Foto" or
                                // "Photo" becomes "Immagine" or "Imagine".
                                String addiffoto = "<<*>>" + (time / 10000) + 1500;
                                MESSAGE = MESSAGE.toString().replaceAll("^.*Foto.*", "Immagine").replaceAll("^.*Photo.*", "Imagine") + addiffoto;
                            }
                            if (MESSAGE != null && MESSAGE.toString().toLowerCase().contains("\uD83C\uDFA5")) {
                                String addifcinepr = "<<*>>" + (time / 10000) + 1500;
                                // The pattern ^.* matches only the first line, which is replaced
                                // by one space. With postTime 123456789, a one-line "abc" becomes
                                // "Video  <<*>>123451500".
                                MESSAGE = "Video " + MESSAGE.toString().replaceAll("^.*", " ") + addifcinepr;
                            }

                            if ((getactionplay != null || action != null)) {
                                // The entry bundles everything a later reply or play needs: the
                                // reply action, the play intent, the content intent, the raw
                                // extras and the post time, keyed by name and package.
                                extra1 notifyteplay = new extra1();
                                if (getactionplay != null) {
                                    notifyteplay.actionplay = getactionplay;
                                }
                                notifyteplay.appName = appName;
                                notifyteplay.packageName = packageName;
                                notifyteplay.name = NAME;
                                // Appending "" turns a null CONTACT into the text "null".
                                notifyteplay.contact = CONTACT + "";
                                notifyteplay.group = GROUP;
                                notifyteplay.message = MESSAGE;
                                notifyteplay.created = time;
                                notifyteplay.id = id;
                                notifyteplay.tag = tag;
                                notifyteplay.bundle = extras;
                                notifyteplay.action = action;
                                notifyteplay.pendingIntent = notification.contentIntent;
                                listNotif.add(notifyteplay);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // EXTRA_TEXT_LINES holds the separate lines of an inbox-style notification. Null or
            // empty means a single-text notification, and that choice picks between the
            // single-text path and the WhatsApp line loop below.
            CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

            String stringwhats, stringtg, stringgmail, stringfb, stringfbmess, stringhg, stringtw, stringchrome, stringcalend, stringviber;
            final SharedPreferences settings11 = getSharedPreferences("preferenze", MODE_PRIVATE);
            stringwhats = settings11.getString("checkwhats", null);
            stringtg = settings11.getString("checktg", null);
            stringgmail = settings11.getString("checkgm", null);
            stringfb = settings11.getString("checkfb", null);
            stringfbmess = settings11.getString("checkfbmess", null);
            stringhg = settings11.getString("checkhg", null);
            stringtw = settings11.getString("checktw", null);
            stringchrome = settings11.getString("checkchrome", null);
            stringviber = settings11.getString("viber", null);
            stringcalend = settings11.getString("checkcalend", null);

            //loadPreferencesData custom app / multiline
            if (loadPreferencesData(packageName) != null && (lines == null || (lines != null && lines.length <= 0))) {
                //bt connection
                String checksoloconbtconn;
                // Single-text path for packages enabled in "newpref", where loadPreferencesData
                // gives non-null, that carry no inbox lines.
                String jackstringverify;
                final SharedPreferences settingsx = getSharedPreferences("preferenze", MODE_PRIVATE);
                checksoloconbtconn = settingsx.getString("connonly", null);
                jackstringverify = settingsx.getString("jackin", null);

                //bt || headset check
                if ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                        && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context)))) {
                    if (NAME != null) {
                        // A WhatsApp NAME with "@" gets each "@" replaced by the group label and
                        // is cut at its first colon.
                        if (NAME != null && NAME.contains("@") && (packageName != null && packageName.contains("whatsapp"))) {
                            NAME = NAME.replaceAll("@", context.getString(R.string.stringgruppo)).replaceAll(":.*", "");
                        }
                    }
                    if (((NAME != null && NAME.equalsIgnoreCase("whatsapp")) || (MESSAGE != null && MESSAGE.toString().contains(":"))) && title != null && !title.equals("WhatsApp")) {
                    }
                    if (NAME != null && NAME.contains("@")) {

                    }
                    if (MESSAGE != null && MESSAGE.toString().contains("@")) {
                    }
                }

                // The same media rewrites as in the play-action loop, applied here whether or not
                // the notification has a play action.
                if (MESSAGE != null && MESSAGE.toString().contains("\uD83C\uDFA4")) {
                    String addifvocal = "<<*>>" + time / 10000;
                    MESSAGE = MESSAGE.toString().replaceAll("^.*Messaggio vocale.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Voice message.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Mensaje de voz.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Sprachnachricht.*", getResources().getString(R.string.stringmessvocale)) + addifvocal;
                }

                if (MESSAGE != null && MESSAGE.toString().toLowerCase().contains("\uD83D\uDCF7")) {
                    String addiffoto = "<<*>>" + time / 10000 + 1500;
                    MESSAGE = MESSAGE.toString().replaceAll("^.*Foto.*", "Immagine").replaceAll("^.*Photo.*", "Imagine") + addiffoto;
                }
                if (MESSAGE != null && MESSAGE.toString().toLowerCase().contains("\uD83C\uDFA5")) {
                    String addifcinepr = "<<*>>" + time / 10000 + 1500;
                    MESSAGE = "Video " + MESSAGE.toString().replaceAll("^.*", " ") + addifcinepr;
                }

                final SharedPreferences settings = getSharedPreferences("preferenze", MODE_PRIVATE);
                String checknogruppi;
                final SharedPreferences mypref = getSharedPreferences("preferenze", MODE_PRIVATE);
                checknogruppi = mypref.getString("nogroup", null);
                // The group filter in the next test, reused later in the same shape. By operator
                // precedence it passes when the package is not WhatsApp, when "nogroup" is unset
                // or off, or when the title is non-null without "@" (or "nogroup" is on, the
                // package is WhatsApp and the title is null) while NAME lacks the group label and
                // checkifgroup(title) is false. So with "nogroup" on, a WhatsApp title found in
                // the "group" preferences stops the message.
                String stringonlyvehicle = settings.getString("onlyvehicle", null);

                //skip whatsapp groups when group reading is off
                if ((checknogruppi != null && checknogruppi.contains("on") && packageName != null && packageName.contains("whatsapp") && title == null || title != null && !title.contains("@")) && NAME != null && !NAME.toString().contains(context.getString(R.string.stringgruppo)) && !checkifgroup(title) || packageName != null && !packageName.contains("whatsapp") || checknogruppi == null || checknogruppi != null && checknogruppi.contains("off")) {

                    String AllState = settings.getString("AllState", null);
                    if (AllState == null || !AllState.contains("off")) {
                        if (NAME != null && MESSAGE != null && MESSAGE != "") {
                            SharedPreferences settingsa = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                            String AllState1 = settingsa.getString("AllState", null);
                            if (AllState1 == null || !AllState1.contains("off")) {
                                // The no-repeat record is written before the headset, vehicle and
                                // ringer checks, so a message stopped by those checks is still
                                // counted as seen for the rest of the 12-hour window.
                                if (!checkifexist(NAME, MESSAGE)) {
                                    // Record example: NAME "Sender", postTime 1000, package
                                    // com.whatsapp and MESSAGE "hi" give
                                    // "Sender<<-<1000|||-Sender<package>com.whatsapp###hi".
                                    // checkifexist splits records at "<<" and "###", so neither
                                    // marker should be removed from this format.
                                    storemessagenorepeat(NAME.toString() + "<<-<" + time + "|||-" + NAME.toString() + "<package>" + packageName + "###" + MESSAGE.toString());
                                    //check bt / wifi / plug Jack | Jack connected - true
                                    if ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                                            && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context)))) {
                                        // Telegram text keeps only its last line. In "Group\nhi",
                                        // the .*\n alternative removes "Group\n" and leaves "hi".
                                        if (packageName != null && (packageName.contains("telegram"))) {
                                            MESSAGE = MESSAGE.toString().replaceAll("^.*\\r\\n|.*\\r|.*\\n", "").trim();
                                        }

                                        // Messenger uses the raw android.text, which replaces any
                                        // layout text or media rewrite applied above.
                                        if (packageName != null && packageName.contains(MESSENGER) && (message != null)) {
                                            MESSAGE = message.toString();
                                        }
                                        // By precedence this reads: unset, or off, or (on and
                                        // ActivityRecognizedService.onlyvehicle). With
                                        // "onlyvehicle" on, messages are queued only while that
                                        // flag is true.
                                        if ((stringonlyvehicle == null) || (stringonlyvehicle != null && stringonlyvehicle.contains("off")) || (stringonlyvehicle != null && stringonlyvehicle.contains("on")) && ActivityRecognizedService.onlyvehicle == true) {
                                            Log.d("---", "save 1 " + NAME.toString() + " - " + MESSAGE.toString() + " - " + packageName);
                                            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                            if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                storemessage(NAME.toString() + "<<-<" + time + "|||-" + NAME.toString() + "<package>" + packageName + "###" + MESSAGE.toString());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                //pop activity
                if (listmessage != null && listmessage.size() >= 1) {
                    // pop is started whenever the queue holds at least one record, including
                    // records left from earlier notifications, unless a call is marked active or
                    // the ringer is silent. When pop.activity_name equals "on", the start is
                    // skipped, but the original notification is still cancelled.
                    Intent intentClick = new Intent(getApplicationContext(), pop.class);
                    intentClick.putExtra("check", "");
                    intentClick.putExtra("source", appName);

                    if (NAME != null) {
                        intentClick.putExtra("mittwhatsapp", NAME.toString());
                    } else {
                        intentClick.putExtra("mittwhatsapp", "");
                    }

                    intentClick.putExtra("packageoriginal", packageName);
                    SharedPreferences pref = getSharedPreferences("preferenze", MODE_PRIVATE);
                    boolean activecallcheck = pref.getBoolean("activecall", false);

                    if (!activecallcheck) {
                        intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                            if (!pop.activity_name.equals("on")) {
                                context.startActivity(intentClick);
                                Log.d("--.", "contextstart from 1r");
                            }

                            // cancelNotification(String key) exists from API 21 (LOLLIPOP); older
                            // releases need the package, tag and id form.
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                cancelNotification(sbn.getKey());
                            } else {
                                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                            }
                        }
                    }
                }
            }

            //cicle on message / multiline
            String checknogruppi;
            //bt connection
            String checksoloconbtconn;
            // The headset settings are read once here and reused by every remaining gate in the
            // method.
            String jackstringverify;
            final SharedPreferences settingsx1 = getSharedPreferences("preferenze", MODE_PRIVATE);
            checksoloconbtconn = settingsx1.getString("connonly", null);
            jackstringverify = settingsx1.getString("jackin", null);

            //whatsapp multiline
            if (((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                    && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context)))) && packageName.contains(WHATSAPP) && loadPreferencesData(packageName) != null && lines != null && (lines != null && lines.length > 0)) {
                // A line counts only when getNotifyte(packageName, line) returns null; lines with
                // a match are skipped without counting, and so are empty lines. count1 can equal
                // lines.length only on the last line, and only when every line counted; the loop
                // then breaks. Example: three lines, none matched, give counts 1, 2, 3, so only
                // the third line is processed; if the second matched, the count stops at 2 and no
                // line is processed.
                int count1 = 0;
                for (CharSequence msg : lines) {
                    if (!TextUtils.isEmpty(msg)) {
                        if (getNotifyte(packageName, msg.toString()) == null) {
                            ++count1;
                        } else {
                            continue;
                        }

                        if (count1 == lines.length) {
                            //whatsapp
                            if (packageName != null && packageName.toString().toLowerCase().contains("whatsapp") && (title != null && !title.toString().toLowerCase().equals("whatsapp")) && checkifgroup(title)) {
                                // Known group title: NAME becomes the text before the line's first
                                // colon, the label cut at its colon, and the title. Line "Sender:
                                // hi" in group "Team" gives "Sender L Team".
                                NAME = (msg.toString().replaceAll(":.*", "") + " " + context.getString(R.string.stringgruppo).replaceAll(":.*", "") + " " + title);
                                if (msg != null && msg.toString().contains("\uD83C\uDFA4")) {
                                    String addifvocal = "<<*>>" + time / 10000;
                                    msg = msg.toString().replaceAll("^.*Messaggio vocale.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Voice message.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Mensaje de voz.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Sprachnachricht.*", getResources().getString(R.string.stringmessvocale)) + addifvocal;
                                }
                                // Without a media marker, everything up to the line's last colon
                                // is removed, so "Sender: hi" becomes " hi".
                                if (msg != null && !msg.toString().contains("\uD83D\uDCF7") && !msg.toString().contains("\uD83C\uDFA5") && !msg.toString().contains("\uD83C\uDFA4")) {
                                    msg = msg.toString().replaceAll("^.*:", "");
                                }

                                if (msg != null && msg.toString().toLowerCase().contains("\uD83D\uDCF7")) {
                                    String addiffoto = "<<*>>" + time / 10000 + 1500;
                                    msg = msg.toString().replaceAll("^.*Foto.*", "Immagine").replaceAll("^.*Photo.*", "Imagine") + addiffoto;
                                }
                                if (msg != null && msg.toString().toLowerCase().contains("\uD83C\uDFA5")) {
                                    String addifcinepr = "<<*>>" + time / 10000 + 1500;
                                    msg = "Video " + msg.toString().replaceAll("^.*", " ") + addifcinepr;
                                }
                                //whatsapp group name no message
                            } else if (packageName != null && packageName.toString().toLowerCase().contains("whatsapp") && (title != null && !title.toString().toLowerCase().contains("whatsapp"))) {
                                // Title present, not containing "whatsapp", and not a known group:
                                // NAME is the title with each "@" replaced by the label.
                                NAME = title.replaceAll("@", context.getString(R.string.stringgruppo));
                                if (msg != null && msg.toString().contains("\uD83C\uDFA4")) {
                                    String addifvocal = "<<*>>" + time / 10000;
                                    msg = msg.toString().replaceAll("^.*Messaggio vocale.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Voice message.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Mensaje de voz.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Sprachnachricht.*", getResources().getString(R.string.stringmessvocale)) + addifvocal;
                                }
                                if (msg != null && !msg.toString().contains("\uD83D\uDCF7") && !msg.toString().contains("\uD83C\uDFA5") && !msg.toString().contains("\uD83C\uDFA4")) {
                                    msg = msg.toString().replaceAll("^.*:", "");
                                }

                                if (msg != null && msg.toString().toLowerCase().contains("\uD83D\uDCF7")) {
                                    String addiffoto = "<<*>>" + time / 10000 + 1500;
                                    msg = msg.toString().replaceAll("^.*Foto.*", "Immagine").replaceAll("^.*Photo.*", "Imagine") + addiffoto;
                                }
                                if (msg != null && msg.toString().toLowerCase().contains("\uD83C\uDFA5")) {
                                    String addifcinepr = "<<*>>" + time / 10000 + 1500;
                                    msg = "Video " + msg.toString().replaceAll("^.*", " ") + addifcinepr;
                                }
                            } else if (packageName != null && packageName.toString().toLowerCase().contains("whatsapp")) {
                                // Title missing or containing "whatsapp": NAME is the line's text
                                // before its first colon, with "@" replaced by the label.
                                NAME = msg.toString().replaceAll(":.*", "").replaceAll("@", context.getString(R.string.stringgruppo));
                                if (msg != null && msg.toString().contains("\uD83C\uDFA4")) {
                                    String addifvocal = "<<*>>" + time / 10000;
                                    msg = msg.toString().replaceAll("^.*Messaggio vocale.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Voice message.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Mensaje de voz.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Sprachnachricht.*", getResources().getString(R.string.stringmessvocale)) + addifvocal;
                                }
                                if (msg != null && !msg.toString().contains("\uD83D\uDCF7") && !msg.toString().contains("\uD83C\uDFA5") && !msg.toString().contains("\uD83C\uDFA4")) {
                                    msg = msg.toString().replaceAll("^.*:", "");
                                }
                                if (msg != null && msg.toString().toLowerCase().contains("\uD83D\uDCF7")) {
                                    String addiffoto = "<<*>>" + time / 10000 + 1500;
                                    msg = msg.toString().replaceAll("^.*Foto.*", "Immagine").replaceAll("^.*Photo.*", "Imagine") + addiffoto;
                                }
                            }
                            // A NAME of "whatsapp", or any colon still in the line, overrides NAME
                            // again: it becomes the title unless that is exactly "WhatsApp",
                            // otherwise the line's prefix before its first colon. A title with "@"
                            // then turns NAME into that prefix plus the title's part before "@".
                            if ((NAME != null && NAME.equalsIgnoreCase("whatsapp")) || (msg != null && msg.toString().contains(":"))) {
                                if (title != null && !title.equals("WhatsApp")) {
                                    NAME = title;
                                } else {
                                    NAME = msg.toString().replaceAll(":.*", "");
                                }
                                if (NAME != null && NAME.contains("@") || (msg.toString().contains(":") && packageName != null && packageName.contains("whatsapp"))) {
                                    NAME = NAME.replaceAll("@", context.getString(R.string.stringgruppo)).replaceAll(":.*", "");
                                    if (title != null && title.contains("@")) {
                                        NAME = msg.toString().replaceAll(":.*", "") + " " + title.replaceAll("@.*", "");
                                    }
                                }
                                // A line still holding "@" gets it replaced by the label.
                                // Otherwise the leading "name: " is removed, up to the last ": ".
                                if (msg.toString().contains("@") && (packageName != null && packageName.contains("whatsapp"))) {
                                    msg = msg.toString().replaceAll("@", context.getString(R.string.stringgruppo));
                                } else {
                                    msg = msg.toString().replaceAll("^.*: ", "");
                                }
                                if (msg != null && msg.toString().contains("\uD83C\uDFA4")) {
                                    String addifvocal = "<<*>>" + time / 10000;
                                    msg = msg.toString().replaceAll("^.*Messaggio vocale.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Voice message.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Mensaje de voz.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Sprachnachricht.*", getResources().getString(R.string.stringmessvocale)) + addifvocal;
                                }
                                if (msg != null && msg.toString().toLowerCase().contains("\uD83D\uDCF7")) {
                                    String addiffoto = "<<*>>" + time / 10000 + 1500;
                                    msg = msg.toString().replaceAll("^.*Foto.*", "Immagine").replaceAll("^.*Photo.*", "Imagine") + addiffoto;
                                }
                                if (msg != null && msg.toString().toLowerCase().contains("\uD83C\uDFA5")) {
                                    String addifcinepr = "<<*>>" + time / 10000 + 1500;
                                    msg = "Video " + msg.toString().replaceAll("^.*", " ") + addifcinepr;
                                }

                                // The stored name drops everything from the first "@" and is
                                // trimmed, so "Sender @ Team" is stored as "Sender".
                                if ((getactionplay != null || action != null)) {
                                    extra1 notifyte = new extra1();
                                    notifyte.appName = appName;
                                    notifyte.packageName = packageName;
                                    notifyte.name = NAME.replaceAll("@.*", "").trim();
                                    notifyte.contact = CONTACT + "";
                                    notifyte.group = GROUP;
                                    notifyte.message = msg.toString();
                                    notifyte.created = time;
                                    notifyte.id = id;
                                    notifyte.tag = tag;
                                    notifyte.bundle = extras;
                                    notifyte.action = action;
                                    if (getactionplay != null) {
                                        notifyte.actionplay = getactionplay;
                                    }

                                    notifyte.pendingIntent = notification.contentIntent;
                                    listNotif.add(notifyte);
                                }
                            }
                            SharedPreferences mypref = getSharedPreferences("preferenze", MODE_PRIVATE);
                            checknogruppi = mypref.getString("nogroup", null);
                            // The same group filter as the single-text path, with the extra rule
                            // that the line itself must not contain the group label.
                            if ((checknogruppi != null && checknogruppi.contains("on") && packageName != null && packageName.contains("whatsapp") && title == null || title != null && !title.contains("@")) && msg != null && !msg.toString().contains(context.getString(R.string.stringgruppo)) && NAME != null && !NAME.toString().contains(context.getString(R.string.stringgruppo)) && !checkifgroup(title) || packageName != null && !packageName.contains("whatsapp") || checknogruppi == null || checknogruppi != null && checknogruppi.contains("off")) {
                                SharedPreferences settingsa = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                                String AllState1 = settingsa.getString("AllState", null);
                                if (AllState1 == null || !AllState1.contains("off")) {
                                    final SharedPreferences settings = getSharedPreferences("preferenze", MODE_PRIVATE);
                                    //check bt / wifi / plug Jack | Jack connected - true
                                    if ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                                            && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context)))) {
                                        if (packageName != null && (packageName.contains("telegram"))) {
                                            msg = msg.toString().replaceAll("^.*\\r\\n|.*\\r|.*\\n", "").trim();
                                        }
                                        if (msg != null && msg.toString().contains("\uD83C\uDFA4")) {
                                            String addifvocal = "<<*>>" + time / 10000;
                                            msg = msg.toString().replaceAll("^.*Messaggio vocale.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Voice message.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Mensaje de voz.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Sprachnachricht.*", getResources().getString(R.string.stringmessvocale)) + addifvocal;
                                        }
                                        if (msg != null && msg.toString().toLowerCase().contains("\uD83D\uDCF7")) {
                                            String addiffoto = "<<*>>" + time / 10000 + 1500;
                                            msg = msg.toString().replaceAll("^.*Foto.*", "Immagine").replaceAll("^.*Photo.*", "Imagine") + addiffoto;
                                        }
                                        if (msg != null && msg.toString().toLowerCase().contains("\uD83C\uDFA5")) {
                                            String addifcinepr = "<<*>>" + time / 10000 + 1500;
                                            msg = "Video " + msg.toString().replaceAll("^.*", " ") + addifcinepr;
                                        }
                                        if (!checkifexist(NAME, msg.toString())) {
                                            storemessagenorepeat(NAME.toString() + "<<-<" + time + "|||-" + NAME.toString() + "<package>" + packageName + "###" + msg.toString());

                                            // Telegram lines whose NAME equals "telegram"
                                            // (ignoring case) are not queued; every other package
                                            // passes this test.
                                            if ((packageName != null && !packageName.contains("telegram")) || (packageName != null && packageName.contains("telegram") && !NAME.equalsIgnoreCase("telegram"))) {
                                                String stringonlyvehicle = settings.getString("onlyvehicle", null);
                                                //vehicle mode and group filter
                                                if (((stringonlyvehicle == null) || (stringonlyvehicle != null && stringonlyvehicle.contains("off")) || (stringonlyvehicle != null && stringonlyvehicle.contains("on")) && ActivityRecognizedService.onlyvehicle == true)
                                                        && ((checknogruppi != null && checknogruppi.contains("on") && packageName != null && packageName.contains("whatsapp") && title == null || title != null && !title.contains("@")) && NAME != null && !NAME.toString().contains(context.getString(R.string.stringgruppo)) && !checkifgroup(title) || packageName != null && !packageName.contains("whatsapp") || checknogruppi == null || checknogruppi != null && checknogruppi.contains("off"))) {
                                                    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                                    if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                        Log.d("---", " save 2 wh " + NAME + " - " + msg.toString().replaceAll("\\(.+\\)", "").trim() + " - " + packageName);
                                                        storemessage(NAME.toString() + "<<-<" + time + "|||-" + NAME.toString() + "<package>" + packageName + "###" + msg.toString());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The loop ends after the last line has been handled, whether or not
                            // it was queued.
                            break;
                        }
                    }
                }
            }

            final SharedPreferences settings = getSharedPreferences("preferenze", MODE_PRIVATE);
            checknogruppi = settings.getString("nogroup", null);
            //other app + CHECK
            String stringwhatscheck, stringtgcheck;
            stringwhatscheck = settings.getString("checkwhats", null);
            stringtgcheck = settings11.getString("checktg", null);

            // The else branch is taken only for packages equal to WHATSAPP or TELEGRAM that are
            // enabled in "newpref" and whose MESSAGE is not the text "null". Every other
            // notification goes through the re-extraction below.
            if (!packageName.equals(WHATSAPP) && !packageName.equals(TELEGRAM) || loadPreferencesData(packageName) == null || MESSAGE.toString().equals("null")) {
                // Packages that are neither in the known list nor enabled get NAME and MESSAGE
                // chosen again from title and text; these values go into the extra1 entry stored
                // after this block.
                if (!packageName.equals(TWITTER) && loadPreferencesData(packageName) == null && !packageName.contains(CHROME) && !packageName.equals(HANGOUTS) && !packageName.equals(MESSENGER) && !packageName.contains(CALENDAR) && !packageName.equals(VIBER) && !packageName.equals(FACEBOOK) && !packageName.equals(FACEBOOKLITE) && !packageName.equals(GMAIL) && !packageName.equals(MYMAIL) && !packageName.equals(YAHOOMAIL) && loadPreferencesData(packageName) == null && !packageName.toLowerCase().contains("mail")) {
                    if (title != null) {
                        NAME = title;
                    } else if (NOTIFICATION_TITLE != null) {
                        NAME = NOTIFICATION_TITLE;
                    }
                    if (NOTIFICATION_BIG_TEXT != null) {
                        MESSAGE = NOTIFICATION_BIG_TEXT;
                    } else if (message != null) {
                        if (message != null) {
                            MESSAGE = message;
                        }
                    } else if (NOTIFICATION_TEXT != null) {
                        MESSAGE = NOTIFICATION_TEXT;
                    }
                } else {
                    // Known or enabled packages: the title is split at "@" into NAME and GROUP,
                    // and a non-null android.text replaces the layout texts as MESSAGE.
                    if (title != null) {
                        if (title.contains("@")) {
                            String[] splitText = title.split("@");
                            if (splitText.length > 1) {
                                NAME = splitText[0];
                                GROUP = splitText[1];
                            }
                        } else if (title != null) {
                            NAME = title;
                        }
                    } else if (NOTIFICATION_TITLE != null) {
                        if (title != null && title.contains("@")) {
                            String[] splitext = NOTIFICATION_TITLE.split("(.+)@(.+)");
                            if (splitext.length > 1) {
                                NAME = splitext[0];
                                GROUP = splitext[1];
                            }
                        } else if (NOTIFICATION_TITLE != null) {
                            NAME = NOTIFICATION_TITLE;
                        }
                    } else if (title != null) {
                        NAME = title;
                    }
                    if (NOTIFICATION_BIG_TEXT != null) {
                        MESSAGE = NOTIFICATION_BIG_TEXT;
                    } else if (NOTIFICATION_TEXT != null) {
                        MESSAGE = NOTIFICATION_TEXT;
                    }
                    if (message != null) {
                        MESSAGE = message;
                    }
                }
            } else {
                // off open/custom app test
                Intent intentClick = new Intent(getApplicationContext(), pop.class);
                // This launch is marked with "whatsappfromaccessibility"; the other launches use
                // "" and "gmailfromaccessibility".
                intentClick.putExtra("check", "whatsappfromaccessibility");
                intentClick.putExtra("source", appName);
                if (NAME != null) {
                    intentClick.putExtra("mittwhatsapp", NAME.toString());
                } else {
                    intentClick.putExtra("mittwhatsapp", "");
                }
                intentClick.putExtra("packageoriginal", packageName);
                intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // if is OFF state
                String AllState = settings.getString("AllState", null);
                // A MESSAGE equal to "null", or to "whatsapp" ignoring case, stops this path
                // before any cancel or launch.
                if ((AllState == null || !AllState.contains("off")) && !MESSAGE.toString().equals("null") && !MESSAGE.toString().toLowerCase().equals("whatsapp")) {

                    //check notification drop / open app
                    String noopen = settings.getString("funzabolita", null);
                    if (noopen == null || (noopen != null && noopen.contains("off"))) {
                        SharedPreferences prefx = getSharedPreferences("preferenze", MODE_PRIVATE);
                        if (!prefx.getBoolean("activecall", false) && ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                                && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context))))
                                && ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        }
                    }

                    if (AllState == null || !AllState.contains("off")) {
                        SharedPreferences prefx2 = getSharedPreferences("preferenze", MODE_PRIVATE);
                        if (!prefx2.getBoolean("activecall", false)) {
                            // When all gates, the enabled check and the group filter pass, the
                            // WhatsApp notification is cancelled even if nothing new was queued.
                            // This filter also rejects titles containing the literal words
                            // "gruppo" or "group".
                            if (((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                                    && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context))))
                                    && ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT
                                    && loadPreferencesData(packageName) != null
                                    && (checknogruppi != null && checknogruppi.contains("on") && packageName != null && packageName.contains("whatsapp") && title != null && !title.toString().contains("@") && !title.contains("gruppo") && NAME != null && !NAME.toString().contains(context.getString(R.string.stringgruppo)) && title != null && !title.toString().contains("@") && !title.toString().contains("group") && title != null && !title.toString().contains("@") && !title.toString().contains("@") && !checkifgroup(title) || packageName != null && !packageName.contains("whatsapp") || checknogruppi == null || checknogruppi != null && checknogruppi.contains("off"))) {
                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    cancelNotification(sbn.getKey());
                                } else {
                                    cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                                }
                            }

                            SharedPreferences pref = getSharedPreferences("preferenze", MODE_PRIVATE);
                            boolean activecallcheck = pref.getBoolean("activecall", false);

                            //check bt / wifi / plug Jack | Jack connected - true
                            if ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                                    && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context)))) {
                                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                // pop starts only with a non-empty queue, no active call and a
                                // non-silent ringer; the notification is cancelled again in that
                                // case, and a second cancel of the same key does no further harm.
                                if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                                        && (checknogruppi != null && checknogruppi.contains("on") && packageName != null && packageName.contains("whatsapp") && title != null && !title.contains("gruppo") && NAME != null && !NAME.toString().contains(context.getString(R.string.stringgruppo)) && title != null && !title.toString().contains("group") && title != null && !title.toString().contains("@") && !checkifgroup(title) || packageName != null && !packageName.contains("whatsapp") || checknogruppi == null || checknogruppi != null && checknogruppi.contains("off"))
                                        && listmessage != null && listmessage.size() >= 1 && !activecallcheck && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                    if (!pop.activity_name.equals("on")) {
                                        context.startActivity(intentClick);
                                        Log.d("--.", "contextstart from 2");
                                    }

                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        cancelNotification(sbn.getKey());
                                    } else {
                                        cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Another extra1 entry is stored for any notification with a reply action or play
            // intent. One notification can therefore leave several entries in listNotif, from the
            // play-action loop, the line loops and this step.
            if (getactionplay != null || action != null) {
                extra1 notifyte = new extra1();
                notifyte.appName = appName;
                notifyte.packageName = packageName;
                notifyte.name = NAME;
                notifyte.contact = CONTACT + "";
                notifyte.group = GROUP;
                notifyte.message = MESSAGE;
                notifyte.created = time;
                notifyte.id = id;
                notifyte.tag = tag;
                notifyte.bundle = extras;
                notifyte.action = action;
                if (getactionplay != null) {
                    notifyte.actionplay = getactionplay;
                }

                notifyte.pendingIntent = notification.contentIntent;
                listNotif.add(notifyte);
            }

            //other notification (only for reply)
            final SharedPreferences settings1 = getSharedPreferences("preferenze", MODE_PRIVATE);
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            //bt && headset check, custom app reply notification
            if (((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                    && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context)))) && loadPreferencesData(packageName) != null) {
                // Path for packages enabled in "newpref" when the headset gate passes; the pop
                // intent is marked "gmailfromaccessibility".
                Intent intentClick = new Intent(getApplicationContext(), pop.class);
                intentClick.putExtra("check", "gmailfromaccessibility");
                intentClick.putExtra("source", appName);
                if (NAME != null) {
                    intentClick.putExtra("mittwhatsapp", NAME.toString());
                } else {
                    intentClick.putExtra("mittwhatsapp", "");
                }
                intentClick.putExtra("packageoriginal", packageName);
                intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Non-WhatsApp enabled apps with inbox lines: each non-empty line is stored as an
                // entry, then de-duplicated and queued.
                if ((loadPreferencesData(packageName) != null) && (!packageName.contains(WHATSAPP))) {
                    if (lines != null && (lines != null && lines.length > 0)) {
                        for (CharSequence msg22 : lines) {
                            if (!TextUtils.isEmpty(msg22)) {
                                try {
                                    //maybe is plural message
                                    if (title != null && title.toString().toLowerCase().matches(".*(\\d+).(nuovo messaggio|nuovi messaggi|new messages|new message|nuevo mensaje|nuevos mensajes|neue nachricht|neue nachrichten).*")) {
                                        Log.d("---", "ignoring message for 2 DISABLED");
                                    }
                                } catch (Exception efff) {
                                    Log.w(LOG_TAG, "regex error: " + efff.getMessage());
                                }
                                // Layout big text not already inside the line is appended after
                                // one space, so "hi" with big text "more" becomes "hi more".
                                if (NOTIFICATION_BIG_TEXT != null && !msg22.toString().contains(NOTIFICATION_BIG_TEXT)) {
                                    msg22 = msg22 + " " + NOTIFICATION_BIG_TEXT;
                                }
                                if (packageName != null && (packageName.contains("telegram")) && msg22 != null) {
                                    msg22 = msg22.toString().replaceAll("^.*\\r\\n|.*\\r|.*\\n", "").trim();
                                }

                                if ((getactionplay != null || action != null)) {
                                    extra1 notifyte = new extra1();
                                    notifyte.appName = appName;
                                    notifyte.packageName = packageName;
                                    notifyte.name = NAME;
                                    notifyte.contact = CONTACT + "";
                                    notifyte.group = GROUP;
                                    notifyte.message = msg22.toString();
                                    notifyte.created = time;
                                    notifyte.id = id;
                                    notifyte.tag = tag;
                                    notifyte.bundle = extras;
                                    notifyte.action = action;
                                    if (getactionplay != null) {
                                        notifyte.actionplay = getactionplay;
                                    }

                                    notifyte.pendingIntent = notification.contentIntent;
                                    listNotif.add(notifyte);
                                }
                                SharedPreferences settingsa = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                                String AllState1 = settingsa.getString("AllState", null);
                                if (AllState1 == null || !AllState1.contains("off")) {
                                    //check bt / wifi / plug Jack | Jack connected - true
                                    if ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                                            && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context)))) {
                                        if (msg22 != null && msg22.toString().contains("\uD83C\uDFA4")) {
                                            String addifvocal = "<<*>>" + time / 10000;
                                            msg22 = msg22.toString().replaceAll("^.*Messaggio vocale.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Voice message.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Mensaje de voz.*", getResources().getString(R.string.stringmessvocale)).replaceAll("^.*Sprachnachricht.*", getResources().getString(R.string.stringmessvocale)) + addifvocal;
                                        }
                                        if (msg22 != null && msg22.toString().toLowerCase().contains("\uD83D\uDCF7")) {
                                            String addiffoto = "<<*>>" + time / 10000 + 1500;
                                            msg22 = msg22.toString().replaceAll("^.*Foto.*", "Immagine").replaceAll("^.*Photo.*", "Imagine") + addiffoto;
                                        }
                                        if (msg22 != null && msg22.toString().toLowerCase().contains("\uD83C\uDFA5")) {
                                            String addifcinepr = "<<*>>" + time / 10000 + 1500;
                                            msg22 = "Video " + msg22.toString().replaceAll("^.*", " ") + addifcinepr;
                                        }
                                        if (!checkifexist(NAME, msg22.toString())) {
                                            storemessagenorepeat(NAME.toString() + "<<-<" + time + "|||-" + NAME.toString() + "<package>" + packageName + "###" + msg22.toString());

                                            String stringonlyvehicle = settings.getString("onlyvehicle", null);
                                            if ((stringonlyvehicle == null) || (stringonlyvehicle != null && stringonlyvehicle.contains("off")) || (stringonlyvehicle != null && stringonlyvehicle.contains("on")) && ActivityRecognizedService.onlyvehicle == true) {
                                                Log.d("---", "save 3 oth multiline " + NAME + " - " + msg22.toString().replaceAll("\\(.+\\)", "").trim());

                                                if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                    storemessage(NAME.toString() + "<<-<" + time + "|||-" + NAME.toString() + "<package>" + packageName + "###" + msg22.toString());
                                                    // The loop breaks only after a line has actually
                                                    // been queued, so at most one line per notification
                                                    // reaches listmessage here. Repeats and lines
                                                    // stopped by the vehicle or ringer check let the
                                                    // loop go on.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    String AllState = settings1.getString("AllState", null);
                    if ((AllState == null || !AllState.contains("off")) && ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                            && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context))))) {

                        // Runs for enabled apps without inbox lines. Gmail, myMail and Yahoo Mail
                        // use the trimmed layout big text as MESSAGE; for other apps the big text
                        // is appended when MESSAGE does not already contain it.
                        if ((audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) && (lines == null || (lines != null && lines.length <= 0)) && (loadPreferencesData(packageName) != null)) {
                            if (packageName != null && (packageName.equals(GMAIL) || packageName.equals(MYMAIL) || packageName.equals(YAHOOMAIL)) && NOTIFICATION_BIG_TEXT != null) {
                                MESSAGE = NOTIFICATION_BIG_TEXT.trim();
                            }

                            if (NOTIFICATION_BIG_TEXT != null && !MESSAGE.toString().contains(NOTIFICATION_BIG_TEXT)) {
                                MESSAGE = MESSAGE + " " + NOTIFICATION_BIG_TEXT;
                            }

                            // Calendar packages swap roles: NAME takes the big text, else
                            // android.text, and MESSAGE takes the title, so the record carries the
                            // event text as its name.
                            if (packageName != null && packageName.contains(CALENDAR)) {
                                if (NOTIFICATION_BIG_TEXT != null) {
                                    NAME = NOTIFICATION_BIG_TEXT.trim();
                                } else if (message != null) {
                                    NAME = message;
                                }
                                MESSAGE = title;
                            }
                            SharedPreferences settingsa = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                            String AllState1 = settingsa.getString("AllState", null);
                            // Queueing here needs non-null NAME and MESSAGE and no earlier record
                            // for the same pair. The no-repeat record is written before the
                            // vehicle check, as on the other paths.
                            if ((AllState1 == null || !AllState1.contains("off")) && ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                                    && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context))))
                                    && NAME != null && MESSAGE != null && !checkifexist(NAME, MESSAGE)) {
                                storemessagenorepeat(NAME.toString() + "<<-<" + time + "|||-" + NAME.toString() + "<package>" + packageName + "###" + MESSAGE.toString());

                                String stringonlyvehicle = settings.getString("onlyvehicle", null);
                                if ((stringonlyvehicle == null) || (stringonlyvehicle != null && stringonlyvehicle.contains("off")) || (stringonlyvehicle != null && stringonlyvehicle.contains("on")) && ActivityRecognizedService.onlyvehicle == true) {
                                    Log.d("---", "save 4 oth " + NAME + " - " + MESSAGE + "");
                                    storemessage(NAME.toString() + "<<-<" + time + "|||-" + NAME.toString() + "<package>" + packageName + "###" + MESSAGE.toString());
                                }
                            }
                        }
                    }

                    if (AllState == null || !AllState.contains("off")) {
                        //check notification drop / open app
                        String noopen = settings.getString("funzabolita", null);
                        if (noopen == null || (noopen != null && noopen.contains("off"))) {
                            SharedPreferences prefx = getSharedPreferences("preferenze", MODE_PRIVATE);
                            if (!prefx.getBoolean("activecall", false) && ((jackstringverify == null && checksoloconbtconn == null) || jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off") || (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off")) || (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off")) || (jackstringverify != null && jackstringverify.contains("on") && plugjack == true) || (checksoloconbtconn != null && checksoloconbtconn.contains("on")
                                    && (MyBTReceiver.checkconnected || realtimeBluetoothHeadset(context))))
                                    && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                            }

                            // Same launch rule as before: a non-empty queue, no active call and a
                            // non-silent ringer. pop.activity_name "on" suppresses only the start,
                            // not the cancel.
                            if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT && (listmessage != null && listmessage.size() >= 1)) {
                                SharedPreferences pref = getSharedPreferences("preferenze", MODE_PRIVATE);
                                if (!pref.getBoolean("activecall", false) && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                    if (!pop.activity_name.equals("on")) {
                                        context.startActivity(intentClick);
                                        Log.d("--.", "contextstart from other");
                                    }

                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        cancelNotification(sbn.getKey());
                                    } else {
                                        cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //stop maps audio when its notification is removed
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Notification message removed
        String msgremoved = "";
        // Stops Maps audio routing when a Maps notification goes away, provided pop.activity_name
        // does not contain "on" and routing was started (mapstrue). The rest only logs the removed
        // ticker text.
        String packageName = sbn.getPackageName();
        if (packageName.contains("maps") && !pop.activity_name.contains("on") && mapstrue == true) {
            Btcontrol.streamAudioStop(context);
            mapstrue = false;
        }

        try {
            // A ticker that is not a plain String makes the cast throw; the catch keeps msgremoved
            // as "".
            if (sbn.getNotification().tickerText != null) {
                msgremoved = (String) sbn.getNotification().tickerText;
            }
        } catch (Exception e) {
        }

        Log.d("---", "Removed notification message: " + msgremoved + " from " + packageName);
    }

    /**
     * Resolves the package's user-visible label through the package manager. It returns "App" for
     * a null package, a package that is not installed, or a null label.
     */
    public String getAppName(String packageName) {
        ApplicationInfo appInfo = null;
        String APPNAME = "App";

        if (packageName != null) {
            try {
                appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (appInfo != null) {
                String title = (String) getPackageManager().getApplicationLabel(appInfo);
                if (title != null) {
                    APPNAME = "" + title;
                }
            }
        }
        return APPNAME;
    }

    /**
     * Fills NOTIFICATION_TITLE, NOTIFICATION_BIG_TEXT and NOTIFICATION_TEXT by inflating the
     * notification's own layout and reading its standard title, big_text and text views. It
     * prefers bigContentView over contentView. It returns false, leaving the fields as they were,
     * when the package resources, both layouts or the inflation are unavailable; true means each
     * field now holds its view's text or null.
     */
    public boolean getViewNotification(Notification n, String packageName) {
        Log.d(LOG_TAG, "getViewNotification");
        Resources resources = null;
        try {
            resources = packageManager.getResourcesForApplication(packageName);
        } catch (Exception e) {
            Log.d("---", "Failed to get PackageManager: " + e.getMessage());
        }
        if (resources == null) {
            Log.d("---", "No PackageManager resources");
            return false;
        } else {
            //look for the text of the notification
            int TITLE = resources.getIdentifier("android:id/title", null, null);
            // The framework ids are looked up through the posting app's resources by their
            // "android:id/..." names; a missing id gives 0, and findViewById then finds nothing.
            int BIG_TEXT = resources.getIdentifier("android:id/big_text", null, null);
            int TEXT = resources.getIdentifier("android:id/text", null, null);

            RemoteViews views = n.bigContentView;
            if (views == null) {
                views = n.contentView;
            }
            if (views == null) {
                return false;
            } else {
                ViewGroup localView = null;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                try {
                    // The layout id is inflated with this service's inflater, and reapply runs the
                    // RemoteViews' recorded actions, such as setText, on that tree. reapply is
                    // skipped when the root view has no id.
                    localView = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
                    if (localView != null && localView.getId() != 0) {
                        views.reapply(getApplicationContext(), localView);
                    }
                } catch (Resources.NotFoundException ex) {
                    return false;
                } catch (Exception e) {
                    return false;
                }
                //Show title and text
                TextView t = localView.findViewById(TITLE);
                if (t != null) {
                    NOTIFICATION_TITLE = (t.getText()).toString();
                } else {
                    NOTIFICATION_TITLE = null;
                }
                t = localView.findViewById(BIG_TEXT);
                if (t != null) {
                    NOTIFICATION_BIG_TEXT = (t.getText()).toString();
                } else {
                    NOTIFICATION_BIG_TEXT = null;
                }
                t = localView.findViewById(TEXT);
                if (t != null) {
                    NOTIFICATION_TEXT = (t.getText()).toString();
                } else {
                    NOTIFICATION_TEXT = null;
                }
                return true;
            }
        }
    }

    /**
     * Returns the remote inputs of the last wearable-extender action that has any, or null. A
     * notification without a contentIntent always gives null.
     */
    public RemoteInput[] getRemoteInputs(Notification notification) {
        Log.d(LOG_TAG, "getRemoteInputs");
        RemoteInput[] remoteInputs = null;
        if (notification != null && notification.contentIntent != null) {
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
            List<NotificationCompat.Action> actions = wearableExtender.getActions();
            if (actions != null && actions.size() > 0) {
                for (NotificationCompat.Action act : actions) {
                    if (act != null && act.getRemoteInputs() != null) {
                        remoteInputs = act.getRemoteInputs();
                    }
                }
            }
        }
        return remoteInputs;
    }

    /**
     * Returns the first wearable-extender action whose lowercased title contains "reply",
     * "rispondi", "responder" or "antworten", or null. These are the same words checkifreply
     * tests, so an entry stored with this action passes that check.
     */
    public NotificationCompat.Action getAction(Notification notification) {
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
        if (wearableExtender != null && wearableExtender.getActions().size() > 0) {
            for (NotificationCompat.Action action : wearableExtender.getActions()) {
                if (action != null) {
                    if (action.title != null && action.title.toString().toLowerCase().contains("reply")) {
                        return action;
                    }
                    if (action.title != null && action.title.toString().toLowerCase().contains("rispondi")) {
                        return action;
                    }
                    if (action.title != null && action.title.toString().toLowerCase().contains("responder")) {
                        return action;
                    }
                    if (action.title != null && action.title.toString().toLowerCase().contains("antworten")) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the "android.wearable.EXTENSIONS" sub-bundle directly and returns the remote inputs of
     * the last action in its "actions" list that has any. Below API 20 nothing is read and null is
     * returned.
     */
    public android.app.RemoteInput[] getRemoteInputsFromBundle(Bundle bundle) {
        Log.d(LOG_TAG, "getRemoteInputsFromBundle");
        android.app.RemoteInput[] remoteInputs = null;

        for (String key : bundle.keySet()) {
            Object object = bundle.get(key);
            if ("android.wearable.EXTENSIONS".equals(key)) {
                Bundle extensionBundle = (Bundle) object;
                for (String keyB : extensionBundle.keySet()) {
                    Object objectB = extensionBundle.get(keyB);
                    if (keyB != null && objectB != null) {
                        if ("actions".equals(keyB) && objectB instanceof java.util.ArrayList) {
                            // The list's element type cannot be checked at run time, so the
                            // unchecked cast is suppressed.
                            @SuppressWarnings("unchecked")
                            ArrayList<Notification.Action> actions = new ArrayList<Notification.Action>();
                            actions.addAll((ArrayList<Notification.Action>) objectB);
                            for (Notification.Action act : actions) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                    if (act.getRemoteInputs() != null) {
                                        remoteInputs = act.getRemoteInputs();
                                    }
                                } else {
                                    Log.d(LOG_TAG, "Failed to get remoteInput. API 20 required");
                                }
                            }
                        }
                    }
                }
            }
        }

        return remoteInputs;
    }

    /**
     * Returns the first listNotif entry whose packageName contains pakrep and whose trimmed name
     * equals the trimmed namerep, or null. Null fields or arguments never match. Example: namerep
     * " Sender" and pakrep "whatsapp" match an entry named "Sender" from com.whatsapp.
     */
    public extra1 getNotifyte(String namerep, String pakrep) {
        if (listNotif.size() > 0) {
            for (int i = 0; i < listNotif.size(); i++) {
                if (listNotif.get(i).packageName != null && listNotif.get(i).name != null && (pakrep != null && namerep != null)) {
                    if (listNotif.get(i).packageName.contains(pakrep) && listNotif.get(i).name.trim().equals(namerep.trim())) {
                        Log.d("---getnotyte", listNotif.get(i).message + " " + listNotif.get(i).packageName + " " + listNotif.get(i).name);
                        return listNotif.get(i);
                    }

                }
            }
        }

        return null;
    }

    /**
     * Fires and removes every listNotif entry with a play intent whose message contains pakrep and
     * whose name contains namerep. After playnuovo removes index i, the next entry shifts into i,
     * so i-- makes the loop test that slot again. Returns null.
     */
    public extra1 getNotifyteplay(String namerep, String pakrep) {
        if (listNotif.size() > 0 && (pakrep != null && namerep != null)) {
            for (int i = 0; i < listNotif.size(); i++) {
                if (listNotif.get(i).message != null && listNotif.get(i).name != null && (listNotif.get(i).message.contains(pakrep) && listNotif.get(i).name.contains(namerep) && listNotif.get(i).actionplay != null)) {
                    playnuovo(i);
                    i--;
                }
            }
        }

        return null;
    }

    /**
     * Sends message2 as a reply through the reply action of the entry getNotifyte(namerep, pakrep)
     * finds. Every remote input with a result key gets the same text, addResultsToIntent packs the
     * bundle into a fresh intent, and the action's PendingIntent is sent with it; confirmsend
     * records whether the send succeeded.
     */
    public void replyToNotification(String message2, String namerep, String pakrep) {
        Log.d("---replytonot", message2 + "-" + namerep + "-" + pakrep);
        confirmsend = false;
        extra1 notifyte = getNotifyte(namerep, pakrep);
        remoteInputs = null;
        try {
            // A missing entry or a null remoteInputs collection throws here, and the caught
            // NullPointerException ends the reply before any intent is built.
            remoteInputs = new RemoteInput[notifyte.remoteInputs.size()];
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "Error: no remoteInputs");
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();

        if (notifyte != null) {
            for (RemoteInput remoteIn : notifyte.action.getRemoteInputs()) {
                if (remoteIn.getResultKey() != null) {
                    bundle.putCharSequence(remoteIn.getResultKey(), message2);
                }
            }
            RemoteInput.addResultsToIntent(notifyte.action.getRemoteInputs(), intent, bundle);
        }

        try {
            // send(Context, int, Intent) merges this fill-in intent, carrying the remote-input
            // results, into the action's own intent, which is how the reply text reaches the
            // target app.
            notifyte.action.actionIntent.send(this, 0, intent);
            confirmsend = true;

        } catch (PendingIntent.CanceledException e1) {
            Log.d(LOG_TAG, "Error: replyToNotification " + e1);
            e1.printStackTrace();
            confirmsend = false;
        }
        // Once it holds more than 5000 entries, listNotif is emptied completely, which drops every
        // stored reply and play intent.
        if (listNotif != null && listNotif.size() > 5000) {
            listNotif.clear();
        }
    }

    /**
     * Returns true when listmessagenorepeat already has a record for this sender and text. A
     * record matches when its part before "<<" contains name and its part after the last "###",
     * trimmed, equals mess with line breaks turned into spaces and everything up to its last colon
     * removed. Example: stored "Sender<<-<1000|||-Sender<package>p###hi" and mess "Sender: hi"
     * both reduce to "hi", so the result is true. A name holding any of the three media markers
     * always gives false.
     */
    public boolean checkifexist(String name, String mess) {

        if (name != null && !name.contains("\uD83C\uDFA4") && !name.contains("\uD83D\uDCF7") && !name.contains("\uD83C\uDFA5")) {

            String nocr = mess.replaceAll("\\r|\\n", " ");

            if ((listmessagenorepeat != null) && (name != null) && (nocr != null) && (listmessagenorepeat.size() > 0)) {
                for (int i = 0; i < listmessagenorepeat.size(); i++) {
                    if (listmessagenorepeat.get(i).replaceAll("<<.*", "").contains(name) && listmessagenorepeat.get(i).toString().replaceAll("^.*###", "").trim().equals(nocr.replaceAll("^.*:", "").trim())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Static check used from outside the service: true when some entry for this package and name
     * holds an action whose title contains a reply word, meaning replyToNotification has an action
     * to send through.
     */
    public static boolean checkifreply(String namerep, String pakrep) {
        if (listNotif != null && listNotif.size() > 0) {
            for (int i = 0; i < listNotif.size(); i++) {
                if (listNotif.get(i).packageName != null && listNotif.get(i).name != null && (pakrep != null && namerep != null)) {
                    if (listNotif.get(i).packageName.contains(pakrep) && listNotif.get(i).name.contains(namerep) && listNotif.get(i).action != null) {
                        if ((listNotif.get(i).action.title != null && listNotif.get(i).action.title.toString().toLowerCase().contains("reply")) || (listNotif.get(i).action.title != null && listNotif.get(i).action.title.toString().toLowerCase().contains("rispondi")) || (listNotif.get(i).action.title != null && listNotif.get(i).action.title.toString().toLowerCase().contains("responder")) || (listNotif.get(i).action.title != null && listNotif.get(i).action.title.toString().toLowerCase().contains("antworten"))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when a key of the "group" preferences, with square brackets removed and
     * trimmed, equals one of four forms of groupname: the whole trimmed name, the text after its
     * last "@", the text after the last "@" plus label cut at a colon, or the text after the last
     * label. Example: key "Team" matches "Sender @ Team" through the second form. A null groupname
     * gives false.
     */
    public boolean checkifgroup(String groupname) {
        if (groupname != null) {
            final SharedPreferences prefs = getSharedPreferences("group", MODE_PRIVATE);
            Map<String, ?> keys = prefs.getAll();
            int count2 = 0;
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                ++count2;
                if ((entry.getKey() != null && entry.getKey().toString().replaceAll("\\[", "").replaceAll("\\]", "").trim().equals(groupname.toString().trim())) || (entry.getKey() != null && entry.getKey().toString().replaceAll("\\[", "").replaceAll("\\]", "").trim().equals(groupname.toString().replaceAll("^.*@", "").trim())) || (entry.getKey() != null && entry.getKey().toString().replaceAll("\\[", "").replaceAll("\\]", "").trim().equals(groupname.toString().replaceAll("^.*@" + context.getString(R.string.stringgruppo), "").replaceAll(":.*", "").trim())) || (entry.getKey() != null && entry.getKey().toString().replaceAll("\\[", "").replaceAll("\\]", "").trim().equals(groupname.toString().replaceAll("^.*" + context.getString(R.string.stringgruppo), "").trim()))) {
                    Log.d("---", "Group match");
                    return true;
                }
            }
            Log.d("NOT group", "");
            // When no key matched and the file holds 1500 or more keys, the whole "group" file is
            // cleared; group names are then learned again from later WhatsApp notifications.
            if (count2 >= 1500) {
                prefs.edit().clear().apply();
            }
        }
        return false;
    }

    /**
     * Sends the play intent at index i, then removes that entry whether or not the send succeeded.
     * A RuntimeException from the send, such as a null intent, is printed and not passed on. Only
     * index i is removed, because after the removal i1 moves past that position.
     */
    public void playnuovo(final int i) {
        try {

            listNotif.get(i).actionplay.send();
        } catch (PendingIntent.CanceledException e1) {
            e1.printStackTrace();
        } catch (RuntimeException h) {
            h.printStackTrace();
        }

        //remove played notification
        if (listNotif != null && listNotif.size() > 0) {
            for (int i1 = 0; i1 < listNotif.size(); i1++) {
                if (i1 == i) {
                    listNotif.remove(i1);
                }
            }
        }

    }

    /**
     * getNotifyteplay already sends and removes each matching play entry while it searches, so the
     * search itself does the playing.
     */
    public void playNotification(String namerep, String pakrep) {
        extra1 extra;
        if (getNotifyteplay(namerep, pakrep) != null) {
            extra = getNotifyteplay(namerep, pakrep);

            try {
                if (extra != null) {
                    extra.actionplay.send();
                }
                if (listNotif != null && listNotif.size() > 5000) {
                    listNotif.clear();
                }
            } catch (PendingIntent.CanceledException e1) {
                e1.printStackTrace();
            } catch (RuntimeException rr) {
                rr.printStackTrace();
            }
        }
    }

    /**
     * Logs a remote input's result key and label, then copies its choice labels into a local
     * array.
     */
    private void getRemoteInputInfo(RemoteInput remoteInput) {
        Log.d(LOG_TAG, "getRemoteInputInfo");
        String resultKey = remoteInput.getResultKey();
        String label = remoteInput.getLabel().toString();
        Log.d(LOG_TAG, "resultKey: " + resultKey);
        Log.d(LOG_TAG, "label: " + label);
        // Can be used to distinguish input type
        Boolean viaChoiceOnly = remoteInput.getAllowFreeFormInput();

        if (remoteInput.getChoices() != null) {
            String[] possibleChoices;
            if (remoteInput.getChoices().length > 0) {
                possibleChoices = new String[remoteInput.getChoices().length];
                for (int i = 0; i < remoteInput.getChoices().length; i++) {
                    possibleChoices[i] = remoteInput.getChoices()[i].toString();
                }
            }
        }
    }

    /**
     * True only when the adapter exists and is enabled, the "btfiltroattivo" setting is unset or
     * contains "off", and the headset profile reports STATE_CONNECTED. With the filter on, it
     * returns false whatever the connection state.
     */
    public boolean realtimeBluetoothHeadset(Context context) {
        final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBtAdapter = mBluetoothManager.getAdapter();

        if (mBtAdapter != null) {
            if (mBtAdapter.isEnabled()) {
                SharedPreferences set = context.getSharedPreferences("preferenze", MODE_PRIVATE);
                String btfiltrostring = set.getString("btfiltroattivo", null);
                // This reads the profile's connection state without binding a profile proxy, so it
                // can be called on every notification.
                if (btfiltrostring == null || btfiltrostring != null && btfiltrostring.contains("off")) {
                    // this code get bt's connection headset
                    return mBtAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
                }
            }
        }
        return false;
    }

    /**
     * True when the audio manager reports music playback; a missing audio service gives false.
     */
    boolean isMusicActive(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        if (mAudioManager == null) {
            return false;
        } else {
            return mAudioManager.isMusicActive();
        }
    }

    /**
     * Looks for this component among running services whose pid matches this process. If it is
     * absent, it calls toggleNotificationListenerService; if the service list is null, it does
     * nothing.
     */
    public void checkNotificationListenerService() {
        // Check if notification listener service is running
        ComponentName thisComponent = new ComponentName(this, rwsere.class);
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return;
        }
        boolean isNotificationListenerRunning = false;
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service.equals(thisComponent)) {
                if (service.pid == android.os.Process.myPid()) {
                    isNotificationListenerRunning = true;
                }
            }
        }
        if (isNotificationListenerRunning == true) {
            Log.d(LOG_TAG, "NotificationListenerService is running");
        } else {
            Log.d(LOG_TAG, "NotificationListenerService is not running, trying to start");
            toggleNotificationListenerService();
        }
    }

    public void toggleNotificationListenerService() {
        Log.d(LOG_TAG, "toggleNotificationListenerService");
        ComponentName thisComponent = new ComponentName(this, rwsere.class);
        // Disabling and then re-enabling the component with DONT_KILL_APP is the usual way to make
        // the system drop and re-create its binding to a notification listener without killing the
        // app process.
        packageManager.setComponentEnabledSetting(thisComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(thisComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns the "newpref" string stored under the given key, or null. Keyed by package name, a
     * non-null value marks that app as enabled for the custom-app paths.
     */
    private String loadPreferencesData(String KEY) {
        SharedPreferences prefs = getSharedPreferences("newpref", MODE_PRIVATE);
        return prefs.getString(KEY, null);
    }

    /**
     * Each carriage return and each line feed becomes one space, so "a\r\nb" is stored as "a  b"
     * with two spaces and each record stays on one line.
     */
    public static void storemessage(String text) {
        listmessage.add(text.toString().replaceAll("\\r|\\n", " "));
    }

    /**
     * Uses the same line-break replacement as storemessage, so checkifexist compares text in the
     * same form as the queued records.
     */
    public static void storemessagenorepeat(String text) {
        listmessagenorepeat.add(text.toString().replaceAll("\\r|\\n", " "));
    }

    /**
     * Unregisters the three anonymous receivers declared below, including itself, and then stops
     * the service.
     */
    private BroadcastReceiver serviceStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "serviceStopReceiver");
            unregisterReceiver(applicationsReceiver);
            unregisterReceiver(serviceStopReceiver);
            unregisterReceiver(bluetoothLeReceiver);
            stopSelf();
        }
    };

    /**
     * Replaces ListPackageNames with the string list from the data extra and logs its size.
     */
    private BroadcastReceiver applicationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "applicationsReceiver");
            ArrayList<String> pkg = intent.getStringArrayListExtra("com.almefen.speak.messages.extra.data");
            ListPackageNames = pkg;
            Log.d(LOG_TAG, "Received listeningApps: " + pkg.size());
        }
    };

    /**
     * For the bluetooth-notification message, parses the data extra as JSON; a parse failure is
     * logged and printed.
     */
    private BroadcastReceiver bluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "bluetoothLeReceiver");
            String msg = intent.getStringExtra("com.almefen.speak.messages.extra.msg");
            if (msg.equals("com.almefen.speak.messages.bluetooth.notification")) {
                String data = intent.getStringExtra("com.almefen.speak.messages.extra.data");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Error: converting string to json" + e);
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Routes broadcasts sent with the REPLY permission: message, name and package together send a
     * reply; name and package alone fire the matching play intents.
     */
    private BroadcastReceiver popReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {

            // wearable reply / play
            String messagex = i.getStringExtra("com.almefen.speak.messages.extra.msg");
            String namerep = i.getStringExtra("com.almefen.speak.messages.extra.replyname");
            String pakrep = i.getStringExtra("com.almefen.speak.messages.extra.data");
            String createdmes = i.getStringExtra("com.almefen.speak.messages.created");

            // Any of the three values missing turns the request into a play request, which still
            // needs name and package.
            if ((messagex != null) && (namerep != null) && (pakrep != null)) {
                replyToNotification(messagex, namerep, pakrep);
                Log.d("---", "reply");
            } else if (namerep != null && pakrep != null) {
                playNotification(namerep, pakrep);
                Log.d("---receiv Play", namerep + " " + pakrep + " play");
            }
        }
    };

    //Handle Headphone on off event

    private class HeadsetPlugReceiver extends BroadcastReceiver {

        /**
         * Keeps plugjack in step with ACTION_HEADSET_PLUG broadcasts while the service is
         * registered.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {

                // The state extra is 0 for unplugged and 1 for plugged; a missing extra gives -1,
                // which leaves plugjack unchanged.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("---", "no Hdst");
                        if (plugjack == true) {
                            plugjack = false;
                        }
                        break;
                    case 1:
                        Log.d("---", "Hdst ok");
                        plugjack = true;
                        break;
                    default:
                        break;
                }


            }
        }
    }

}
