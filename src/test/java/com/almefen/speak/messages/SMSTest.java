/*
 * Robolectric tests that broadcast hand-built SMS PDUs and check what ends up in "testnew" and
 * which activity starts. A fake contacts provider knows one number, pdu encodes a sender and a GSM
 * 7-bit body as one PDU, and receive sends one PDU per message part and returns the stored map.
 * The tests cover the contact lookup, joining a message sent in several parts, storing under the
 * bare number, the filters that stop a message from being stored or read, and the connonly filter
 * following Bluetooth connect and disconnect broadcasts.
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SMSTest {

    /** The phone's contacts: one known number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // The lookup number arrives as the last path segment; any other number gets an empty
            // cursor, which unknownNumberIsStoredUnderTheNumber relies on.
            if ("+393331234567".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Mario Rossi"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        rwsereTest.reset();
        // Registers Contacts under the contacts authority so that contact lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        prefs = context.getSharedPreferences("preferenze", 0);
        // Every test starts with autoread on.
        prefs.edit().putString("autoread", "on").commit();
    }

    /** An SMS-DELIVER PDU in the GSM 7-bit alphabet, as the radio hands it over. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The '+' is dropped because only digits are packed.
        String digits = from.replace("+", "");
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes: 5 for "39444", which takes three bytes.
        out.write(digits.length());
        out.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            // Each byte holds two digits with the second in the high nibble, and an odd last digit
            // is padded with F. For example, "39444" gives 0x93, 0x44 and 0xF4.
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The length is in septets, which equals the character count here. The characters are
        // packed as they are, which matches the GSM alphabet for letters, digits and space.
        out.write(body.length());
        int bits = 0;
        int buffer = 0;
        for (char c : body.toCharArray()) {
            // Packs 7-bit characters starting from the low bits. For example, for "Ci" the first
            // byte is 0x43 | (0x69 << 7 & 0xFF) = 0xC3, and six bits of 'i' stay in the buffer.
            buffer |= c << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xFF);
                buffer >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits, fewer than eight, go out as a last byte with zeros above them.
        if (bits > 0) {
            out.write(buffer);
        }
        return out.toByteArray();
    }

    private Map<String, ?> receive(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        // Each part becomes its own PDU in the same broadcast, the way a long message arrives.
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
        // The receiver runs on the main looper, so idling it lets the receiver finish before
        // "testnew" is read.
        shadowOf(Looper.getMainLooper()).idle();
        return context.getSharedPreferences("testnew", 0).getAll();
    }

    @Test
    public void smsIsStoredUnderTheContactAndPopStarted() {
        Map<String, ?> stored = receive("+393331234567", "Ciao come stai");

        String key = stored.keySet().iterator().next();
        // The key is the contact name, "<<-<", a time, then "|||-" and the number followed by
        // "<package>"; the body is stored as a one-element set.
        assertTrue(key.startsWith("Mario Rossi<<-<"));
        assertTrue(key.contains("|||-+393331234567<package>"));
        assertEquals(Collections.singleton("Ciao come stai"), stored.get(key));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(pop.class.getName(), started.getComponent().getClassName());
        // notmess joins the name and the body with a newline.
        assertEquals("Mario Rossi\nCiao come stai", started.getStringExtra("notmess"));
        assertEquals("+393331234567", started.getStringExtra("numeroforreply"));
    }

    @Test
    public void longSmsIsStoredAndReadWhole() {
        Map<String, ?> stored = receive("+393331234567", "Ciao come ", "stai");

        // Both parts give a single entry with the joined body.
        assertEquals(1, stored.size());
        assertEquals(Collections.singleton("Ciao come stai"), stored.values().iterator().next());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Mario Rossi\nCiao come stai", started.getStringExtra("notmess"));
    }

    @Test
    public void unknownNumberIsStoredUnderTheNumber() {
        Map<String, ?> stored = receive("+39444", "Salve");
        // With no contact match, the key starts with the number itself.
        assertTrue(stored.keySet().iterator().next().startsWith("+39444<<-<"));
    }

    @Test
    public void filtersKeepTheSmsFromBeingRead() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Each step turns on one filter and turns off the one before, so each receive tests a
        // single filter: AllState off, jackin, connonly with no device connected, onlyvehicle, and
        // then a silent ringer.
        prefs.edit().putString("AllState", "off").commit();
        assertTrue(receive("+39444", "Uno").isEmpty());
        prefs.edit().putString("AllState", "on").putString("jackin", "on").commit();
        assertTrue(receive("+39444", "Due").isEmpty());
        prefs.edit().putString("jackin", "off").putString("connonly", "on").commit();
        assertTrue(receive("+39444", "Tre").isEmpty());
        prefs.edit().putString("connonly", "off").putString("onlyvehicle", "on").commit();
        assertTrue(receive("+39444", "Quattro").isEmpty());
        prefs.edit().putString("onlyvehicle", "off").commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(receive("+39444", "Cinque").isEmpty());
        // None of the filtered messages started pop.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bluetoothFilterFollowsTheConnectedDevice() {
        prefs.edit().putString("connonly", "on").commit();
        // The connect broadcast sets the connected state, so with connonly on the SMS is stored.
        context.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
        assertEquals(1, receive("+39444", "Uno").size());

        // Clears "testnew" so the next check sees only the second message.
        context.getSharedPreferences("testnew", 0).edit().clear().commit();
        context.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED"));
        assertTrue(receive("+39444", "Due").isEmpty());
    }
}
