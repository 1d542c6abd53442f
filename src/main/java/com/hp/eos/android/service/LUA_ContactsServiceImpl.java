/*
 * Runs one query over the ContactsContract Data table for name, phone and email rows, optionally
 * filtered by display name, and folds the rows into one map per contact id. A LinkedHashMap keyed
 * by contact id keeps first-seen order, which follows the query's ascending display-name sort, and
 * the result is a new list of those maps. getContacts and search differ only in the name filter.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "contacts" service: reads the address book (ContactsContract) as a list of tables with id,
 * name, phones (a list) and emails (a list), sorted by name.
 */
public class LUA_ContactsServiceImpl implements IService {

    /**
     * The column order sets the cursor indexes used in query: 0 is the id, 1 the name, 2 the
     * mimetype and 3 the value.
     */
    private static final String[] COLUMNS = {Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1};

    private final Context context;

    public LUA_ContactsServiceImpl(Context context) {
        this.context = context;
    }

    public List<Map<String, Object>> getContacts() {
        return query(null);
    }

    /** The contacts whose name contains {@code text}. */
    public List<Map<String, Object>> search(String text) {
        return query(text);
    }

    private List<Map<String, Object>> query(String text) {
        String selection = Data.MIMETYPE + " IN (?,?,?)";
        List<String> args = new ArrayList<String>();
        args.add(StructuredName.CONTENT_ITEM_TYPE);
        args.add(Phone.CONTENT_ITEM_TYPE);
        args.add(Email.CONTENT_ITEM_TYPE);
        if (text != null) {
            selection += " AND " + Data.DISPLAY_NAME + " LIKE ?";
            // Wrapped in % for a substring LIKE; the text is a bound argument, so quotes in it
            // stay literal, while % or _ in it act as wildcards.
            args.add("%" + text + "%");
        }
        Map<Long, Map<String, Object>> contacts = new LinkedHashMap<Long, Map<String, Object>>();
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, COLUMNS, selection,
                args.toArray(new String[0]), Data.DISPLAY_NAME + " ASC");
        // The resolver may return null, for example when the provider is unavailable, and then the
        // result is an empty list.
        if (cursor == null) {
            return new ArrayList<Map<String, Object>>();
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Map<String, Object> contact = contacts.get(id);
                if (contact == null) {
                    contact = new LinkedHashMap<String, Object>();
                    contact.put("id", id);
                    contact.put("name", cursor.getString(1));
                    contact.put("phones", new ArrayList<String>());
                    contact.put("emails", new ArrayList<String>());
                    contacts.put(id, contact);
                }
                String kind = cursor.getString(2);
                String value = cursor.getString(3);
                // The contact entry was already created above, so a contact with no phone or email
                // still appears, with empty lists; name rows fall through both branches.
                if (value == null) {
                    continue;
                }
                if (Phone.CONTENT_ITEM_TYPE.equals(kind)) {
                    add(contact, "phones", value);
                } else if (Email.CONTENT_ITEM_TYPE.equals(kind)) {
                    add(contact, "emails", value);
                }
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<Map<String, Object>>(contacts.values());
    }

    @SuppressWarnings("unchecked")
    private static void add(Map<String, Object> contact, String key, String value) {
        ((List<String>) contact.get(key)).add(value);
    }
}
