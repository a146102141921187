/*
 * Checks under Robolectric that the customappdue screen lists installed apps as rows ticked from
 * the "newpref" preferences, and that a row's checkbox decides whether rwsere queues that app's
 * notifications. Each test builds a fresh activity with list() and finds rows by package name with
 * row().
 */
package com.almefen.speak.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class customappdueTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The rwsere lists are static and outlive a single test, so they are cleared before the
        // size checks below.
        rwsereTest.reset();
        rwsereTest.install("com.example.notes", "Note", 0);
        rwsereTest.install("com.example.chat", "Chat", 0);
        // Flagged as a system app; like the package below, it is left out of the count of 2
        // expected in the first test.
        rwsereTest.install("com.example.system", "Sistema", ApplicationInfo.FLAG_SYSTEM);
        rwsereTest.install("com.whatsapp", "WhatsApp", 0);
        // Only the notes app starts ticked; commit() writes synchronously, so the value is in
        // place when the activity is built.
        context.getSharedPreferences("newpref", 0).edit().putString("com.example.notes", "on").commit();
    }

    private ListAdapter list() {
        customappdue activity = Robolectric.buildActivity(customappdue.class).setup().get();
        return ((ListView) activity.findViewById(R.id.list)).getAdapter();
    }

    /**
     * Linear search on the subtitle, which holds the package name; returns null when no row
     * matches, so a getter chained on it fails the test with a NullPointerException.
     */
    private RowData row(ListAdapter adapter, String pack) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((RowData) adapter.getItem(i)).getSubtitle().equals(pack)) {
                return (RowData) adapter.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void listsInstalledAppsTickedByNewpref() {
        ListAdapter adapter = list();
        assertEquals(2, adapter.getCount());
        assertEquals("Note", row(adapter, "com.example.notes").getTitle());
        assertTrue(row(adapter, "com.example.notes").isSelected());
        assertFalse(row(adapter, "com.example.chat").isSelected());
    }

    @Test
    public void tickingAnAppLetsRwsereReadIt() {
        ListAdapter adapter = list();
        // Row order is not assumed: with only two rows, if item 0 is the chat row the position is
        // 0, otherwise 1.
        int position = adapter.getItem(0) == row(adapter, "com.example.chat") ? 0 : 1;
        CheckBox check = (CheckBox) adapter.getView(position, null, new ListView(context)).findViewById(R.id.check);
        rwsere service = Robolectric.buildService(rwsere.class).create().get();

        check.performClick();
        service.onNotificationPosted(rwsereTest.notification("com.example.chat", "Mario", "Ciao", rwsereTest.TIME));
        assertEquals(1, rwsere.listmessage.size());

        // Unticking stops queuing; the text differs from the first message, so duplicate
        // suppression cannot explain the unchanged size of 1.
        check.performClick();
        service.onNotificationPosted(rwsereTest.notification("com.example.chat", "Mario", "Altro", rwsereTest.TIME));
        assertEquals(1, rwsere.listmessage.size());
    }
}
