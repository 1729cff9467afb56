/*
 * Reads each phone number and display name from the contacts provider once, at construction, into
 * a map from number to the names it is stored under. Later lookups use that snapshot.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's contacts: each number with the names it is stored under.
 */
public class PhoneContacts {

    private final Map<String, List<String>> names = new HashMap<>();

    public PhoneContacts(ContentResolver resolver) {
        Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.DISPLAY_NAME},
                null, null, null);
        // A null cursor leaves the map empty, so getNumbers returns an empty set rather than
        // failing.
        if (cursor == null) {
            return;
        }
        try {
            int number = cursor.getColumnIndex(Phone.NUMBER);
            int name = cursor.getColumnIndex(Phone.DISPLAY_NAME);
            while (cursor.moveToNext()) {
                // A number stored under two contacts keeps both names, in row order. Numbers are
                // used exactly as stored, so differently formatted copies of one number stay
                // separate keys.
                names.computeIfAbsent(cursor.getString(number), n -> new ArrayList<>()).add(cursor.getString(name));
            }
        } finally {
            cursor.close();
        }
    }

    /** The numbers. */
    public Set<String> getNumbers() {
        // The key set is the map's live view, so removing a number from it also drops that
        // number's names.
        return names.keySet();
    }

    /** The names that number is stored under. */
    public List<String> getNames(String number) {
        // Null for a number that is not in the contacts.
        return names.get(number);
    }
}
