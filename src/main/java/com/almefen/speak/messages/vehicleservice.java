/*
 * Runs activity recognition in the background while either saved preference flag is on. onCreate
 * reads the flags, builds a Google Play services client, starts an asynchronous connect and posts
 * a notification; when neither flag is on it stops itself instead. onConnected then registers a
 * PendingIntent so that activity updates go to ActivityRecognizedService, and onDestroy
 * unregisters it and disconnects. The client and that PendingIntent are the state shared between
 * callbacks, and the value 98643 links the notification posted in shownotify to removenotify.
 */
package com.almefen.speak.messages;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

/*
 * With google Play Api, we ask for activity updates so that every activity change is
 * delivered to ActivityRecognizedService.
*/

public class vehicleservice extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private final String TAG = this.getClass().getSimpleName();

	public GoogleApiClient mApiClient;
	private Handler mServiceHandler;
	private HelperClass mHelperInstance;

	/**
	 * Set only in onConnected; onDestroy needs this same PendingIntent to unregister the updates,
	 * so it stays null until a connection has succeeded.
	 */
	private PendingIntent pendingIntent;
	private PendingIntent mPendingIntent;
	private Looper mServiceLooper;
	private boolean mIsConnected = false;
	private boolean mCmd;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		// A missing key gives null, which counts as off; otherwise the flag is on if its value
		// contains "on" anywhere, since contains is a substring test.
		SharedPreferences settings = getSharedPreferences("preferenze",
				Context.MODE_PRIVATE);
		String checkautodetect = settings.getString("checkautodetect", null);
		String checkonly = settings.getString("onlyvehicle", null);

		if ((checkautodetect != null && checkautodetect.contains("on"))
				|| (checkonly != null && checkonly.contains("on"))) {
			// Connect to Google Play services for activity recognition
			mApiClient = new GoogleApiClient.Builder(this)
					.addApi(ActivityRecognition.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
			// connect returns at once; activity updates are requested only later, in onConnected.
			mApiClient.connect();
			// send notification
			shownotify();

		} else {
			if (mApiClient != null) {
				if (mApiClient.isConnected() && pendingIntent != null) {
					// stop the service and disconnect with google
					// activityrecognition
					ActivityRecognition.ActivityRecognitionApi
							.removeActivityUpdates(mApiClient, pendingIntent);
					mApiClient.disconnect();
					removenotify();
				}
			}
			// Ends the service when neither flag is on, so no client or notification is kept.
			stopSelf();
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after killing it, which runs onCreate
		// again and rereads both flags.
		return START_STICKY;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// A failed connection is only logged, so no updates are requested and the notification
		// stays up.
		Log.e("---", "fail connected");

	}

	/**
	 * Once connected, ask google to deliver activity updates to
	 * ActivityRecognizedService.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Intent intent = new Intent(vehicleservice.this,
				ActivityRecognizedService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a later call with an equal intent reuse
		// this PendingIntent and replace its extras.
		pendingIntent = PendingIntent.getService(vehicleservice.this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// An interval of 0 ms asks for updates as often as the API will deliver them.
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
				mApiClient, 0, pendingIntent);

	}

	private void shownotify() {
		String idChannel = "98643";
		Intent intent = new Intent(this, menuactivity.class);
		// CLEAR_TASK with NEW_TASK makes a tap open menuactivity in a fresh task, clearing any
		// existing one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This local shadows the field: it opens the activity and has nothing to do with the
		// recognition updates.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final int NOTIFY_ID = 98643; // ID of notification
		int importance = NotificationManager.IMPORTANCE_LOW;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), idChannel);
		builder.setContentTitle("Auto-Detect: On").setSmallIcon(R.drawable.car)
				.setContentIntent(pendingIntent)
				.setContentText("Auto-Detect...");
		// From Android O the channel must exist before posting, and startForeground turns this
		// into a foreground service; below O the notification is only posted, with the title
		// replaced.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Create the channel for the notification

			NotificationChannel mChannel = new NotificationChannel(idChannel,"98643", importance);
			mChannel.setDescription("Auto-Detect...");

			// Set the Notification Channel for the Notification Manager.
			mNotificationManager.createNotificationChannel(mChannel);
			Notification notification = builder.build();
			startForeground(NOTIFY_ID, notification);
		}else {
			builder.setContentTitle("Auto-Detect...").setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(false);
		}
		

		builder.setContentIntent(pendingIntent);
		// NOTIFY_ID 98643 must match the id cancelled in removenotify.
		mNotificationManager.notify(NOTIFY_ID, builder.build());

	}

	public void onDisconnected() {
		Log.e("---", "disconnected");
		removenotify();
	}

	@Override
	public void onConnectionSuspended(int cause) {

		// The notification is removed here, and since shownotify is called only from onCreate, it
		// does not come back after reconnecting.
		mApiClient.reconnect();
		Log.e("---", "suspendconnected");
		removenotify();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mApiClient != null) {
			// Updates are unregistered only when connected and registered; disconnect runs
			// whenever a client exists.
			if (mApiClient.isConnected() && (pendingIntent != null)) {
				ActivityRecognition.ActivityRecognitionApi
						.removeActivityUpdates(mApiClient, pendingIntent);
				removenotify();
			}
			mApiClient.disconnect();
		}
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

		}
	}

	public void removenotify() {

		// Below O the notification is cancelled by its ID; from O onward the code works through
		// the channel with ID 98643 that shownotify created.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			mNotificationManager.cancel(98643);
		}else{
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		String channelId = "98643";
		NotificationChannel notificationChannel = notificationManager
				.getNotificationChannel(channelId);
		notificationManager
				.deleteNotificationChannel(String.valueOf(notificationChannel));
		}
		

	}
}
