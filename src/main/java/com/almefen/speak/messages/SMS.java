/*
 * Receives incoming SMS broadcasts, rebuilds each message from its PDUs and resolves the sender to
 * a contact name. When the read-aloud preferences, ringer mode and audio-route restrictions allow,
 * it queues the text in the "testnew" preferences and then opens the pop activity to present it.
 * onReceive drives the work in order: find the default SMS package, loop over the PDUs, and only
 * on the last PDU decide whether to write a queue entry. After the loop it builds the notification
 * strings and starts pop, but only when "testnew" holds an entry and no call is flagged active.
 * The fields carry state from the loop to the launch step within one onReceive call.
 */
package com.almefen.speak.messages;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SMS extends BroadcastReceiver {

	/**
	 * Extra key under which the SMS broadcast carries its array of raw PDUs.
	 */
	public static final String SMS_BUNDLE = "pdus";

	final SmsManager sms = SmsManager.getDefault();
	static String names;

	/**
	 * Display name of the sender of the last PDU, used later as the notification title.
	 */
	String name = "";
	private String smsBody;
	private String messagesms;
	private String address;
	private String senderNum;
	protected String notificationMsg;
	protected String notificationMsg2;
	protected String notificationText;
	private String packageoriginal;
	private String applicationName;
	public static final String PREFERENZE = "preferenze";


	/**
	 * Secure-settings key read for the default SMS package on releases before KitKat.
	 */
	public static final String SMS_DEFAULT_APPLICATION = "sms_default_application";


	SmsMessage smsMessage;
	boolean interaction;
	String message;
	AudioManager audioManager;
	int bondedDevices;





	@Override
	public void onReceive(final Context context, Intent intent) {

		// From KitKat the platform reports the default SMS app directly; older releases expose it
		// only through the secure setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			packageoriginal = Telephony.Sms.getDefaultSmsPackage(context);
		} else {
			packageoriginal = Settings.Secure.getString(context.getContentResolver(),
					SMS_DEFAULT_APPLICATION);
		}

		Bundle intentExtras = intent.getExtras();
		String format = intentExtras.getString("format");
		/* Get Bundle object contained in the SMS intent passed in */
		if (intentExtras != null) {
			Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
			for (int i = 0; i < sms.length; ++i) {
				/* Get SMS map from Intent */

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// On M and later the broadcast's format extra (3gpp or 3gpp2) is passed, so
					// each PDU is decoded with the right encoding.
					smsMessage = SmsMessage.createFromPdu((byte[]) sms[i],format);
				} else {
					smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);
				}

				smsBody = smsMessage.getMessageBody().toString();
				address = smsMessage.getOriginatingAddress();

				// A long SMS arrives as several PDUs in one broadcast: their bodies are joined, and
				// the whole text is stored once, with the last part.
				messagesms = i == 0 ? smsBody : messagesms + smsBody;
				// The contact lookup runs once per PDU, and the result is overwritten each time;
				// for a multipart message all parts share one sender.
				name = getContactDisplayNameByNumber(address,context).toString();

				senderNum=address;
				SharedPreferences pref = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
				AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

				String checkstringsms = pref.getString("autoread", null);
				// Only the last PDU can queue anything, so a multipart message gives one entry
				// holding the full joined text. The autoread preference must also contain "on".
				if (i == sms.length - 1 && checkstringsms != null && checkstringsms.contains("on")) {
					// Silent ringer mode suppresses queueing entirely; vibrate and normal modes go
					// on to the next checks.
					if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {

					} else {
						String AllState = pref.getString("AllState", null);

						// AllState is the global switch written by getnotify; a value containing
						// "off" stops queueing.
						if (AllState != null && AllState.contains("off")) {

						} else {

							SharedPreferences menupref = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);

							String checksoloconbtconn = menupref.getString("connonly", null);
							String jackstringverify = menupref.getString("jackin", null);
							String stringonlyvehicle = menupref.getString("onlyvehicle", null);

							// This passes when neither the jack nor the Bluetooth-only restriction
							// is switched on. If the jack restriction is on, rwsere.plugjack
							// must be true. If Bluetooth-only is on, either
							// MyBTReceiver.checkconnected or a live headset check must succeed.
							if ((jackstringverify == null && checksoloconbtconn == null)
									|| (jackstringverify != null && jackstringverify.contains("off") && checksoloconbtconn != null && checksoloconbtconn.contains("off"))
									|| (checksoloconbtconn == null && jackstringverify != null && jackstringverify.contains("off"))
									|| (jackstringverify == null && checksoloconbtconn != null && checksoloconbtconn.contains("off"))
									|| (jackstringverify != null && jackstringverify.contains("on") && rwsere.plugjack)
									|| (checksoloconbtconn != null && checksoloconbtconn.contains("on") && (MyBTReceiver.checkconnected
									|| realtimeBluetoothHeadset(context)))) {

								// Vehicle restriction: unset or "off" passes, while "on" passes
								// only when ActivityRecognizedService.onlyvehicle is true.
								if ((stringonlyvehicle != null && stringonlyvehicle.contains("off"))
										|| (stringonlyvehicle == null)
										|| (stringonlyvehicle != null && stringonlyvehicle.contains("on") && ActivityRecognizedService.onlyvehicle)) {

									final SharedPreferences sett = context.getSharedPreferences("testnew", Context.MODE_PRIVATE);
									final SharedPreferences.Editor editor = sett.edit();

									// The key packs name, time, number and default package with
									// fixed separators, e.g. "Name<<-<123|||-555<package>pkg". The
									// millisecond timestamp keeps two messages from one sender in
									// separate entries.
									final String key = "" + name + "<<-<" + System.currentTimeMillis() + "|||-" + senderNum + "<package>" + packageoriginal;
									// Because the key includes the current time, the set fetched
									// here is normally empty and ends up holding just this
									// message.
									final Set<String> set = sett.getStringSet(key, new HashSet<String>());
									set.add(messagesms);
									editor.putStringSet(key, set);
									// commit writes synchronously, so the entry is stored before
									// the getAll check further down in this same call.
									editor.commit();
								}

							}
						}
					}

				}
			} /* end for loop */
		}

		// The fields hold the sender of the last PDU and the joined text. With header-only or voice
		// confirmation on, the title is the name and the body goes in notificationText. Otherwise
		// both go into the title, and notificationText is left unassigned.
		SharedPreferences settings = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
		String solointestazione = settings.getString("solointestazione", null);
		String confermavocale = settings.getString("confermaconvoce", null);

		if (solointestazione != null && solointestazione.contains("on")) {
			notificationMsg = name;
			notificationText="\n"+messagesms;
		} else if (confermavocale != null && confermavocale.contains("on")) {
			notificationMsg = name;
			notificationText="\n"+messagesms;
		} else {
			notificationMsg = name+"\n"+messagesms;
		}

		SharedPreferences pref = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		String checkstringsms = pref.getString("autoread", null);

		// pop receives the title, the body, the sender number for a reply and the default SMS
		// package, plus markers for where the launch came from.
		Intent intentClick2 = new Intent(context, pop.class);
		intentClick2.putExtra("check", "fromsmsnew");
		intentClick2.putExtra("source", "SMS");
		intentClick2.putExtra("packageoriginal", packageoriginal);
		intentClick2.putExtra("notmess", notificationMsg);
		intentClick2.putExtra("textmess", notificationText);
		intentClick2.putExtra("numeroforreply", senderNum);
		// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
		// FLAG_ACTIVITY_NEW_TASK, and NEW_TASK is also needed to start an activity from a receiver
		// context.
		intentClick2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intentClick2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String AllState = pref.getString("AllState", null);

		if (AllState != null && AllState.contains("off")) {

		} else {
			// When the activecall flag is true, no activity is started, even though the message
			// may already have been queued above.
			boolean activecallcheck = pref.getBoolean("activecall", false);

			if (checkstringsms != null && checkstringsms.contains("on") && activecallcheck == false) {
				if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {

				} else {
					// When pop.activity_name equals "on", no launch happens.
					if (pop.activity_name.equals("on")) {

					} else {

						final SharedPreferences app_preferences = context.getSharedPreferences("testnew", Context.MODE_PRIVATE);
						Map<String, ?> keys = app_preferences.getAll();

						if(keys!=null) {
							// Any entry in "testnew" counts here, including ones queued before
							// this broadcast, so the launch can happen even if this message was
							// filtered out.
							if (keys.size() >= 1) {
								try {
									// Sleeps 1.5 seconds on the thread running onReceive before
									// starting pop.
									Thread.sleep(1500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								context.startActivity(intentClick2);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Looks the number up through PhoneLookup and returns the first match's display name. With no
	 * match, a null cursor or a NullPointerException, it returns the number itself, e.g. "555"
	 * with no saved contact gives "555". The finally block closes the cursor on every path,
	 * including the early returns.
	 */
	public String getContactDisplayNameByNumber(String number,Context context) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String name = number;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, null, null, null, null);


		try {
			if (number != null) {
				if (contactLookup != null && contactLookup.getCount() > 0) {
					// The cursor starts before the first row, so one moveToNext lands on the first
					// match.
					contactLookup.moveToNext();

					name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				} else {
					if (contactLookup == null) {
						return number;
					} else {
						contactLookup.close();
						return number;
					}
				}
			} else {
				if (contactLookup == null) {
					return name;
				} else {
					contactLookup.close();
				}
			}

		} catch (NullPointerException e) {
			// fall back to the number itself
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		return name;
	}

	/**
	 * Checks the headset profile live. It gives false when there is no adapter, when the adapter
	 * is off, or when btfiltroattivo is set to anything not containing "off". Otherwise it gives
	 * true only if the headset profile is STATE_CONNECTED.
	 */
	public boolean realtimeBluetoothHeadset(Context context) {

		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBtAdapter = mBluetoothManager.getAdapter();
		if (mBtAdapter == null) {return false;}
		if (!mBtAdapter.isEnabled()) {return false;}

		SharedPreferences menupref = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
		String btfiltrostring = menupref.getString("btfiltroattivo", null);
		// With the Bluetooth filter active this check always fails, leaving the Bluetooth-only
		// condition to MyBTReceiver.checkconnected.
		if (btfiltrostring != null && !btfiltrostring.contains("off")) {
			return false;
		}

		if (mBtAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED){
			return true;
		}else{
			return false;
		}
	}

}
