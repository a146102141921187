/*
 * Gathers pending messages from two places: every SMS stored in "testnew", which it then clears,
 * and a copy of rwsere.listmessage, whose copied items it removes. It sorts them by the time
 * inside each key, shows them in the testo view and queues each one for speech, using its index as
 * the utterance id. As each utterance ends, spoken plays any attached voice note. After the last
 * one, askReply starts speech recognition when there is a number or rwsere.checkifreply allows it,
 * and the result goes out as an SMS or as a reply broadcast.
 */
package com.almefen.speak.messages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads aloud the SMS stored in "testnew" and the notifications in rwsere.listmessage, oldest
 * first, then asks for a reply by voice when the sender that started it can be answered.
 */
public class pop extends Activity implements TextToSpeech.OnInitListener {

    /**
     * A static flag: "on" from onCreate until onDestroy sets it back to "off".
     */
    static String activity_name = "off";
    private static final int REPLY = 1;

    TextToSpeech tts;
    /**
     * Each entry is {key, message}; entry i is spoken with utterance id i, so spoken can map a
     * finished utterance back to its entry.
     */
    private final List<String[]> reading = new ArrayList<>();
    private String mittwhatsapp;
    private String packageoriginal;
    private String numeroforreply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity_name = "on";
        setContentView(R.layout.pop);
        // Any of the three extras may be null; when numeroforreply is set, the reply goes out as
        // an SMS to that number.
        mittwhatsapp = getIntent().getStringExtra("mittwhatsapp");
        packageoriginal = getIntent().getStringExtra("packageoriginal");
        numeroforreply = getIntent().getStringExtra("numeroforreply");
        // The engine calls onInit back later, and the reading starts there.
        tts = new TextToSpeech(this, this);
    }

    @Override
    public void onInit(int status) {
        // Without a working speech engine nothing can be read, so the activity closes.
        if (status != TextToSpeech.SUCCESS) {
            finish();
            return;
        }
        // Each entry: the stored key (name<<-<time|||-...) and the message.
        SharedPreferences testnew = getSharedPreferences("testnew", MODE_PRIVATE);
        SharedPreferences.Editor editor = testnew.edit();
        for (Map.Entry<String, ?> entry : testnew.getAll().entrySet()) {
            // Each value is read as a set of bodies; a key with several bodies gives several
            // entries that share the key.
            for (String body : (Set<String>) entry.getValue()) {
                reading.add(new String[]{entry.getKey(), body});
            }
            editor.remove(entry.getKey());
        }
        // commit writes synchronously, so the removals are saved before any speech starts.
        editor.commit();
        // Copies the list first and then removes only what was copied, so items added after the
        // copy stay for a later run.
        List<String> notifications = new ArrayList<>(rwsere.listmessage);
        rwsere.listmessage.removeAll(notifications);
        for (String stored : notifications) {
            // The message is everything after the first "###", and the whole stored string serves
            // as the key, so it also has to hold the markers that name and time parse. Without
            // "###", indexOf gives -1 and the message becomes the string minus its first two
            // characters.
            reading.add(new String[]{stored, stored.substring(stored.indexOf("###") + 3)});
        }
        // Sorted oldest first; Collections.sort is stable, so items with equal times keep their
        // insertion order, with SMS ahead of notifications.
        Collections.sort(reading, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return Long.compare(time(a[0]), time(b[0]));
            }
        });

        String solointestazione = getSharedPreferences("preferenze", MODE_PRIVATE).getString("solointestazione", null);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(final String utteranceId) {
                // onDone runs on the speech engine's thread, and spoken starts broadcasts and
                // activities and touches activity state, so it is moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spoken(Integer.parseInt(utteranceId));
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                // An error moves on just like a finished utterance, so one failed item does not
                // stop the chain before the reply.
                onDone(utteranceId);
            }
        });
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < reading.size(); i++) {
            String[] item = reading.get(i);
            String name = name(item[0]);
            String message = item[1];
            // Everything from "<<*>>" on is voice-note data for spoken to forward; it is neither
            // read nor shown.
            if (message.contains("<<*>>")) {
                message = message.substring(0, message.indexOf("<<*>>"));
            }
            // When solointestazione contains "on", only the name is read and shown. For example,
            // "Anna" with "ciao" gives "Anna", and otherwise "Anna\nciao".
            String text = solointestazione != null && solointestazione.contains("on") ? name : name + "\n" + message;
            shown.append(text).append("\n\n");
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(i));
            // QUEUE_ADD queues each item behind the one before it, and the utterance id in the
            // params comes back to onDone as the index.
            tts.speak(text, TextToSpeech.QUEUE_ADD, params);
        }
        ((TextView) findViewById(R.id.testo)).setText(shown.toString().trim());
        // With nothing to read, no onDone will ever arrive, so the reply step starts here.
        if (reading.isEmpty()) {
            askReply();
        }
    }

    private static String name(String key) {
        // Everything before the first "<<-<".
        return key.substring(0, key.indexOf("<<-<"));
    }

    private static long time(String key) {
        // The number between "<<-<" and "|||-". For example, "Anna<<-<42|||-x" gives 42.
        return Long.parseLong(key.substring(key.indexOf("<<-<") + 4, key.indexOf("|||-")));
    }

    // A voice note is played once its text has been read; after the last message comes the reply.
    private void spoken(int index) {
        String[] item = reading.get(index);
        // Sends the marker and everything after it as the data, together with the sender's name,
        // using the same action that onActivityResult uses for a reply.
        if (item[1].contains("<<*>>")) {
            Intent play = new Intent("com.almefen.speak.messages.reply");
            play.putExtra("com.almefen.speak.messages.extra.replyname", name(item[0]));
            play.putExtra("com.almefen.speak.messages.extra.data", item[1].substring(item[1].indexOf("<<*>>")));
            sendBroadcast(play);
        }
        // Only the end of the last utterance leads on to the reply.
        if (index == reading.size() - 1) {
            askReply();
        }
    }

    private void askReply() {
        // A phone number always allows a reply; otherwise rwsere decides from the sender and the
        // package.
        if (numeroforreply != null || rwsere.checkifreply(mittwhatsapp, packageoriginal)) {
            Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognize.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                // Returns so that finish is skipped; onActivityResult finishes once the result
                // comes back.
                startActivityForResult(recognize, REPLY);
                return;
            } catch (ActivityNotFoundException e) {
                // no recogniser: nothing to answer with
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed recognition sends nothing, but the activity still finishes.
        if (requestCode == REPLY && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                if (numeroforreply != null) {
                    // The first result is the recogniser's best match, sent as one SMS with no
                    // sent or delivery callbacks.
                    SmsManager.getDefault().sendTextMessage(numeroforreply, null, results.get(0), null, null);
                } else {
                    Intent reply = new Intent("com.almefen.speak.messages.reply");
                    reply.putExtra("com.almefen.speak.messages.extra.msg", results.get(0));
                    reply.putExtra("com.almefen.speak.messages.extra.replyname", mittwhatsapp);
                    // Uses the same action as the voice-note broadcast in spoken, here with a msg
                    // extra added and the package in the data extra.
                    reply.putExtra("com.almefen.speak.messages.extra.data", packageoriginal);
                    sendBroadcast(reply);
                }
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine that onCreate created.
        tts.shutdown();
        activity_name = "off";
        super.onDestroy();
    }
}
