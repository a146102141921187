/*
 * Reacts to broadcasts that switch reading on or off or start car mode. It reads per-source
 * preference strings from "preferenze" and builds a space-separated list of the enabled sources.
 * For an AllOn or AllOff action or extra, it posts the status notification through
 * menuactivity.showNotification and stores AllState, the switch that SMS checks before queueing. A
 * car action or extra starts the carmode service instead.
 */
package com.almefen.speak.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class getnotify extends BroadcastReceiver {

	/**
	 * Action names for switching reading on or off; matching below uses contains, so they act as
	 * tokens rather than exact values.
	 */
	static final String YES = "com.almefen.speak.messages.AllOn";
	static final String NO = "com.almefen.speak.messages.AllOff";

	private String statonotifica;
	private int iconstatus;
	private String checkcalend;
	String AllState;
	private String viber;
	private String telegram;
	private String checkfb;
	private String checktw;
	private String checkgmail;
	private String checkhangouts;
	private String checkwha;
	private String testonotifica;
	private String checkautodetect;
	private String incall;
	private String checkfbmess;
	private String textautobt;
	private String checkstringsms;
	String bluetoothaudio;
	String bluetooth;






	public static final String PREFS_NAME = "preferenze";

	pop pop;
	menuactivity menuActivity;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		 Bundle extras=intent.getExtras();



		// Every preference is read again on each broadcast, so the notification reflects the
		// current settings.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		checktw = settings.getString("checktw", null);
		checkfb = settings.getString("checkfb", null);
		checkfbmess = settings.getString("checkfbmess", null);
		checkgmail = settings.getString("checkgm",null);
		checkwha = settings.getString("checkwhats",null);
		checkcalend = settings.getString("checkcalend",null);
		checkstringsms = settings.getString("autoread", null);
		checkhangouts = settings.getString("checkhg", null);
		telegram = settings.getString("checktg", null);
		viber = settings.getString("viber", null);
		incall = settings.getString("checkincall", null);
		bluetooth = settings.getString("connonly", null);
		bluetoothaudio = settings.getString("audiobluetooth", null);
		checkautodetect = settings.getString("checkautodetect", null);



		// Reset before building, since the fields of this receiver instance could otherwise carry
		// text from a previous call.
		testonotifica="";
		textautobt="";



		// Sources are appended in a fixed order with a trailing space each; with the fb and SMS
		// switches on the list reads "Facebook Sms ".
		if(checkfb !=null && checkfb.contains("on")){
			testonotifica=testonotifica+"Facebook ";
		}


		if(checkfbmess !=null && checkfbmess.contains("on")){
			testonotifica=testonotifica+"Messenger ";
		}

		if(checkgmail !=null && checkgmail.contains("on")){
			testonotifica=testonotifica+"Mail ";
		}

		if(checkwha !=null && checkwha.contains("on")){
			testonotifica=testonotifica+"WhatsApp ";
		}

		if(checktw !=null && checktw.contains("on")){
			testonotifica=testonotifica+"Twitter ";
		}

		if(checkcalend !=null && checkcalend.contains("on")){
			// The calendar entry uses a localized string resource rather than a fixed name.
			testonotifica=testonotifica+context.getResources().getString(R.string.getnotifycalendar)+" ";
		}

		if(incall !=null && incall.contains("on")){

		}

		if(checkstringsms !=null && checkstringsms.contains("on")){
			testonotifica=testonotifica+"Sms ";
		}
		if(telegram !=null && telegram.contains("on")){
			testonotifica=testonotifica+"Telegram ";
		}

		if(checkhangouts !=null && checkhangouts.contains("on")){
			testonotifica=testonotifica+"Hangout ";
		}

		if(viber !=null && viber.contains("on")){
			testonotifica=testonotifica+"Viber ";
		}

		if(testonotifica.equals("")){
			testonotifica="";
		}

		// && binds tighter than ||, so this tests the action token or the presence of an extra
		// key. AllOn is checked first, so an action holding both tokens turns reading on.
		if(action != null && action.contains("AllOn") || (extras !=null && extras.containsKey("AllOn"))) {

			statonotifica = context.getResources().getString(R.string.getnotyletturaon);
			iconstatus = R.drawable.notonn;

			// Adds the "Auto Bt" suffix when auto-detect is on; otherwise the title is the app
			// name followed by a single trailing space.
			if (checkautodetect != null && checkautodetect.contains("on")) {
				textautobt = "Auto Bt";
			} else {
				textautobt="";
			}
			menuactivity.showNotification(context, context.getResources().getString(R.string.app_name)+" "+textautobt,  testonotifica, statonotifica, iconstatus);

			SharedPreferences prefs = context.getSharedPreferences("preferenze",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("AllState", "on");
			// apply stores AllState asynchronously, and SMS reads this value on its next
			// broadcast.
			editor.apply();
		}
		else if(action != null && action.contains("AllOff") || (extras !=null && extras.containsKey("AllOff"))){
			if (checkautodetect != null && checkautodetect.contains("on")) {
				textautobt = "Auto Bt";
			} else {
				textautobt="";
			}

			statonotifica = context.getResources().getString(R.string.getletturaoff);
			// Turning off clears the source list, so the off notification shows only the status
			// line.
			testonotifica = "";
			iconstatus = R.drawable.notoffn;
			menuactivity.showNotification(context, context.getResources().getString(R.string.app_name)+" "+textautobt, testonotifica, statonotifica, iconstatus);

			SharedPreferences prefs = context.getSharedPreferences("preferenze",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("AllState", "off");
			editor.apply();
		}
		else if  ((action != null && action.contains("car")) || (extras !=null && extras.containsKey("car"))){
			// Starting carmode runs its onCreate, which posts its own notification and adds the
			// overlay when permitted.
			context.startService(new Intent(context, carmode.class));
		}


	}

}
