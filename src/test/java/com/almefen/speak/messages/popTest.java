/*
 * Drives pop, which reads waiting messages aloud with TextToSpeech and takes a spoken reply,
 * through Robolectric shadows. A message reaches it either as an SMS entry stored in the "testnew"
 * preferences with the number passed as an extra, or as a notification handed to rwsere, which
 * queues it in rwsere.listmessage and starts pop. read() starts the activity and reports the
 * engine ready, spoken() reports utterances finished and answer() returns a recognizer result,
 * called in that order as the engine and recognizer would. The tests check which reply path is
 * used and that a failed engine, a cancelled answer or a play-only notification closes pop without
 * sending.
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class popTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created but never bound; tests hand it notifications by calling onNotificationPosted
     * directly.
     */
    private rwsere listener;

    @Before
    public void setUp() {
        rwsereTest.reset();
        rwsereTest.install(rwsereTest.CHAT, "Chat", 0);
        // Only CHAT is ticked, so rwsere accepts notifications from it alone until a test ticks
        // another package.
        context.getSharedPreferences("newpref", 0).edit().putString(rwsereTest.CHAT, "on").commit();
        listener = Robolectric.buildService(rwsere.class).create().get();
    }

    // Starts pop with the intent that SMS or rwsere gave it and lets the TTS engine come up.
    private pop read(Intent intent) {
        ActivityController<pop> controller = Robolectric.buildActivity(pop.class, intent).setup();
        // pop.activity_name is static: it should read "on" while pop is up and "off" once it is
        // destroyed, as the last test checks.
        assertEquals("on", pop.activity_name);
        // Reports the engine ready by calling the captured init listener with SUCCESS; the
        // assertions after read() expect pop to have spoken by then.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return controller.get();
    }

    /**
     * Reports count utterances as finished with ids "0", "1" and so on, so the tests depend on pop
     * numbering its utterances from 0; for two queued names, count 2 sends "0" and "1". Idling
     * then runs whatever pop posted in response.
     */
    private void spoken(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onDone(String.valueOf(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(pop activity, String text) {
        // Takes the next activity started for a result and checks it is a speech recognition
        // request before answering it.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // A one-element list under EXTRA_RESULTS, the shape a recognizer returns; pop is expected
        // to use this text as the reply.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(text)));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsIsReadAndAnsweredBySms() {
        // A stored SMS: the key holds sender, time, number and a null package in the same layout
        // rwsere uses, and the value set holds the message text.
        context.getSharedPreferences("testnew", 0).edit()
                .putStringSet("Mario<<-<1000|||-+39333<package>null", new HashSet<>(Collections.singletonList("Ciao"))).commit();
        pop activity = read(new Intent(context, pop.class).putExtra("numeroforreply", "+39333").putExtra("notmess", "Mario\nCiao"));

        assertEquals("Mario\nCiao", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Reading removes the stored entry, so the "testnew" file is empty afterwards.
        assertTrue(context.getSharedPreferences("testnew", 0).getAll().isEmpty());
        spoken(1);
        answer(activity, "Arrivo");

        // With a number extra the reply goes out by SMS to that number.
        assertEquals("+39333", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Arrivo", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationIsReadAndAnsweredThroughTheAppsReplyAction() {
        listener.onNotificationPosted(rwsereTest.notification(rwsereTest.CHAT, "Mario", "Ciao", rwsereTest.TIME));
        // rwsere starts pop itself; its recorded intent is reused so pop sees the same extras.
        pop activity = read(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertEquals("Mario\nCiao", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // The queued entry is taken out of rwsere.listmessage once pop has read it.
        assertTrue(rwsere.listmessage.isEmpty());
        spoken(1);
        answer(activity, "Arrivo");

        // The reply goes through the Reply action captured from the notification, whose
        // PendingIntent wraps a "test.reply" broadcast, with the text under RemoteInput key
        // "text".
        Intent sent = rwsereTest.lastBroadcast("test.reply");
        assertEquals("Arrivo", RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());
    }

    @Test
    public void voiceNoteTextIsReadThenTheNoteIsPlayed() {
        listener.onNotificationPosted(rwsereTest.notification(rwsereTest.CHAT, "Mario", "\uD83C\uDFA4 Messaggio vocale (0:07)", rwsereTest.TIME));
        read(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Only the sender and the words "Messaggio vocale" are spoken; the prefix and the
        // bracketed duration are dropped.
        assertEquals("Mario\nMessaggio vocale", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0));
        // The Play action must not fire before the spoken text has finished.
        assertEquals(null, rwsereTest.lastBroadcast("test.play"));
        spoken(1);
        assertTrue(rwsereTest.lastBroadcast("test.play") != null);
    }

    @Test
    public void oldestIsReadFirstNamesOnlyWithSoloIntestazioneAndNoReplyCloses() {
        // With "solointestazione" on, only sender names are read.
        context.getSharedPreferences("preferenze", 0).edit().putString("solointestazione", "on").commit();
        context.getSharedPreferences("testnew", 0).edit()
                .putStringSet("Anna<<-<3000|||-+39444<package>null", new HashSet<>(Collections.singletonList("Dopo"))).commit();
        // Two messages from two sources: Anna's SMS at time 3000 and Luca's queued notification at
        // 2000, so ordering by time puts Luca first.
        rwsere.storemessage("Luca<<-<2000|||-Luca<package>" + rwsereTest.CHAT + "###Prima");
        pop activity = read(new Intent(context, pop.class).putExtra("mittwhatsapp", "Luca").putExtra("packageoriginal", rwsereTest.CHAT));

        assertEquals(Arrays.asList("Luca", "Anna"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        // Both names are done, yet no recognizer is started and pop closes.
        spoken(2);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playOnlyNotificationIsReadAndClosesWithoutAskingForAReply() {
        String radio = "fm.radio.app";
        rwsereTest.install(radio, "Radio", 0);
        context.getSharedPreferences("newpref", 0).edit().putString(radio, "on").commit();
        // Posted without the wearable Reply action, so the notification offers Play only.
        listener.onNotificationPosted(rwsereTest.notification(radio, "Podcast", "Nuovo episodio", rwsereTest.TIME, false));
        pop activity = read(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertEquals("Podcast\nNuovo episodio", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // rwsere starts pop a second time from its reply-only branch
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        spoken(1);
        // Without a Reply action there is no recognizer request.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedEngineOrNoAnswerClosesWithoutSending() {
        // Started with no message at all; the engine then reports ERROR, which should close pop.
        ActivityController<pop> failed = Robolectric.buildActivity(pop.class, new Intent(context, pop.class)).setup();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(failed.get().isFinishing());
        // Destroying runs onDestroy, which should set pop.activity_name back to "off".
        failed.destroy();
        assertEquals("off", pop.activity_name);

        context.getSharedPreferences("testnew", 0).edit()
                .putStringSet("Mario<<-<1000|||-+39333<package>null", new HashSet<>(Collections.singletonList("Ciao"))).commit();
        pop activity = read(new Intent(context, pop.class).putExtra("numeroforreply", "+39333"));
        spoken(1);
        // Clears any SMS record so the null check below sees only what the cancelled answer would
        // have sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled recognizer with no data; pop should finish without sending anything.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertTrue(activity.isFinishing());
    }
}
