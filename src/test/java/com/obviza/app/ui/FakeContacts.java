/*
 * A contacts ContentProvider that CallHistoryTest registers under ContactsContract.AUTHORITY.
 * query builds a MatrixCursor from PEOPLE, choosing rows by the URI's first path segment and, for
 * data queries, by the first selection argument. Inserts, updates and deletes change nothing.
 */
package com.obviza.app.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * The device's contacts, for the tests: Alice (id 7) with 200 and 201, Bob (id 8) with 300 and a
 * photo at PHOTO. It answers the phone lookups, a contact's row and a contact's phone numbers.
 */
public class FakeContacts extends ContentProvider {

    /**
     * Each entry holds an id, a name, then one or more numbers starting at index 2.
     */
    static final String[][] PEOPLE = {{"7", "Alice", "200", "201"}, {"8", "Bob", "300"}};
    static final Uri PHOTO = Uri.parse("content://photos/8");

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // The cursor has the requested columns, or these four when the projection is null.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER});
        for (String[] person : PEOPLE) {
            for (int i = 2; i < person.length; i++) {
                // There are three matches. phone_lookup/<number> gives the row for that number. A
                // contacts URI ending in the id gives only the first number, because of i == 2. A
                // data query whose first argument is the id gives one row per number. For example,
                // args {"7"} returns Alice with 200 and Alice with 201.
                boolean lookup = path.get(0).equals("phone_lookup") && path.get(1).equals(person[i]);
                boolean contact = path.get(0).equals("contacts") && path.get(path.size() - 1).equals(person[0]) && i == 2;
                boolean phones = path.get(0).equals("data") && args != null && args[0].equals(person[0]);
                if (lookup || contact || phones) {
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    for (String column : cursor.getColumnNames()) {
                        // Each column is filled by its name. PHOTO_URI is set only for id 8, and
                        // any other column is null.
                        row.add(column.equals(ContactsContract.Contacts._ID) ? person[0]
                                : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? person[1]
                                : column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? person[i]
                                : column.equals(ContactsContract.Contacts.PHOTO_URI) && person[0].equals("8") ? PHOTO.toString() : null);
                    }
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, since all data is in PEOPLE.
        return true;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
