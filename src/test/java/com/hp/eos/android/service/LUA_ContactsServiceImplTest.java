/*
 * Tests contact listing and name search against a ContentProvider registered under the contacts
 * authority and backed by an in-memory SQLite data table. The test expects data rows sharing a
 * contact_id to be grouped into one contact with id, name, phones and emails, and rows of other
 * kinds to be ignored.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_ContactsServiceImplTest {

    /** The contacts provider's data table, answering queries with SQLite. */
    public static class Contacts extends ContentProvider {
        /**
         * create(null) opens an in-memory database, one per provider instance.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Each row is one data item. Contact 1 has a name, two phones and an email; contact 2
            // has a name and a note, and the note should appear in no list.
            db.execSQL("create table data (contact_id integer, display_name text, mimetype text, data1 text)");
            row(1, "Wang Fang", StructuredName.CONTENT_ITEM_TYPE, "Wang Fang");
            row(1, "Wang Fang", Phone.CONTENT_ITEM_TYPE, "138 0000 0001");
            row(1, "Wang Fang", Email.CONTENT_ITEM_TYPE, "fang@example.com");
            row(1, "Wang Fang", Phone.CONTENT_ITEM_TYPE, "021 5555 0001");
            row(2, "Li Lei", StructuredName.CONTENT_ITEM_TYPE, "Li Lei");
            row(2, "Li Lei", "vnd.android.cursor.item/note", "not a phone");
            return true;
        }

        private void row(long id, String name, String kind, String value) {
            // The values are bound as arguments rather than pasted into the SQL.
            db.execSQL("insert into data values (?, ?, ?, ?)", new Object[]{id, name, kind, value});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection, arguments and sort go straight to the table and the Uri is
            // ignored, so every query to the authority reads the same rows and the service's own
            // selection does the filtering.
            return db.query("data", projection, selection, args, null, null, sort);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final LUA_ContactsServiceImpl service = new LUA_ContactsServiceImpl(RuntimeEnvironment.getApplication());

    @Test
    public void listsContactsWithTheirPhonesAndEmails() {
        // The provider is registered in each test before the service queries it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        List<Map<String, Object>> contacts = service.getContacts();
        // Six rows become two contacts, with contact 2 expected first. It has an empty phones list
        // rather than null, and the note row is left out.
        assertEquals(2, contacts.size());
        assertEquals("Li Lei", contacts.get(0).get("name"));
        assertEquals(Arrays.asList(), contacts.get(0).get("phones"));
        Map<String, Object> fang = contacts.get(1);
        // The id comes back as a Long, and the phones keep their row order.
        assertEquals(1L, fang.get("id"));
        assertEquals(Arrays.asList("138 0000 0001", "021 5555 0001"), fang.get("phones"));
        assertEquals(Arrays.asList("fang@example.com"), fang.get("emails"));
    }

    @Test
    public void searchesByName() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Lower-case "fang" matches the display name, and only that one contact.
        List<Map<String, Object>> found = service.search("fang");
        assertEquals(1, found.size());
        assertEquals("Wang Fang", found.get(0).get("name"));
        // Input holding quotes and SQL finds nothing and leaves the table working.
        assertEquals(0, service.search("'; drop table data; --").size());
    }
}
