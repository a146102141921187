/*
 * Runs a service that lays a full-screen overlay, inflated from carlayout, over other apps, and
 * keeps a status notification up while it lives. onCreate posts the notification and adds the
 * overlay only if overlay drawing is permitted. onStartCommand attaches the gestures: a tap opens
 * a voice-search activity, or that package's store page if it is missing, and a long press stops
 * the service. onDestroy cancels the notification and removes the overlay only when isShowing
 * records that it was added.
 */
package com.almefen.speak.messages;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Locale;

public class carmode extends Service {

    private WindowManager windowManager;
    /**
     * Records whether mTopView was actually added to the window manager, so removal happens only
     * for a view that is present.
     */
    private boolean isShowing = false;

    WindowManager.LayoutParams params;
    Drawable icona;
    ImageView img;

    LinearLayout linLayout;
    private LayoutInflater li;
    private RelativeLayout mTopView;
    ImageView chatHead;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The notification is posted before the overlay is built, so it appears even when overlay
        // permission is missing.
        showNotification(this, "Car-Mode", "");
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTopView = (RelativeLayout) li.inflate(R.layout.carlayout, null);


        int LAYOUT_FLAG;
        // From O, apps must use TYPE_APPLICATION_OVERLAY for overlays; TYPE_SYSTEM_ALERT is the
        // type for older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Full-screen and translucent, with flags that keep the screen on, show the view over the
        // lock screen and wake the screen when it is added.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON

                , PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP;


        // From M, adding an overlay without the draw-overlays permission fails, so the view is
        // simply not shown and isShowing stays false.
        if (!isShowing) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                windowManager.addView(mTopView, params);
                isShowing = true;

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                windowManager.addView(mTopView, params);
                isShowing = true;

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Listeners are attached on every start command; setting them again replaces the previous
        // ones on the same view.
        mTopView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // stopSelf leads to onDestroy, which cancels the notification and removes the
                // overlay as well.
                stopSelf();
                deleteNotification(carmode.this);
                return true;
            }
        });

        mTopView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (isAppInstalled(carmode.this, "com.google.android.googlequicksearchbox")) {

                    // An explicit component opens the voice-search activity of the checked package
                    // directly.
                    Intent intent = new Intent();
                    intent.setClassName("com.google.android.googlequicksearchbox",
                            "com.google.android.googlequicksearchbox.VoiceSearchActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    // A generic speech-recognition request in the device language is then started
                    // too; if no activity handles it, the exception is ignored.
                    Intent hey=new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    hey.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    hey.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().getLanguage()); // Local language preference

                    try {
                        hey.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(hey);
                    } catch (ActivityNotFoundException e) {

                    }

                } else {

                    Toast.makeText(carmode.this,"Installare Google Now!", Toast.LENGTH_LONG).show();
                    Toast.makeText(carmode.this,"Installare Google Now!", Toast.LENGTH_LONG).show();
                    // The market: URI opens an installed store app; if none can handle it, the web
                    // address of the same listing is opened instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.googlequicksearchbox")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }

            }

        });
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Posts or replaces the notification under the fixed id 18356; tapping it opens menuactivity.
     * FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0 and refreshes its extras.
     */
    public static void showNotification(Context ctx, String title, String message) {
        int notId = 18356;
        Notification.Builder mBuilder = new Notification.Builder(ctx)
                .setSmallIcon(R.drawable.car)
                .setContentTitle(title)
                .setContentText(message);

        Intent resultIntent = new Intent(ctx, menuactivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // From O a notification is only shown in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is "18356" and its visible name is the title passed in.
            mNotificationManager.createNotificationChannel(new NotificationChannel("18356", title, NotificationManager.IMPORTANCE_LOW));
            mBuilder.setChannelId("18356");
        }
        mNotificationManager.notify(notId, mBuilder.build());

    }

    /**
     * Cancels by the same fixed id that showNotification uses, so any notification posted under
     * 18356 is removed.
     */
    public static void deleteNotification(Context ctx) {
        int notId = 18356;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        nMgr.cancel(notId);
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which is turned
     * into false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // check if App installed or not
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * removeViewImmediate detaches views synchronously, so the overlay is gone before the service
     * finishes stopping.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteNotification(this);
        if (chatHead != null) ;
        if (linLayout != null) windowManager.removeViewImmediate(linLayout);
        super.onDestroy();


        if (isShowing) {
            windowManager.removeViewImmediate(mTopView);
            isShowing = false;
        }
    }

}
