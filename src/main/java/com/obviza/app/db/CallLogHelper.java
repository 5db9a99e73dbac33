/*
 * Stores call history in the SQLite database that DBUtils opens, using three call-log tables: an
 * everycall table, one master row per contact holding name, count and last-call time, and child
 * rows holding per-call durations, which can be trimmed to the newest five. A separate opcode
 * table records opcode and user pairs with a serverSent status that starts as pending and can
 * later be changed. Every method calls open() before touching the database. Most writers close it
 * afterwards, while methods returning a Cursor leave it open so the caller can read the rows and
 * then close the Cursor.
 */
package com.obviza.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

public class CallLogHelper extends DBUtils {

    /**
     * Reused by every method to hold its SQL text; the value matters only inside the call that set
     * it.
     */
    private String sQuery;

    Context context = null;

    public CallLogHelper(Context context) {
        super(context);
        this.context = context;
    }

    final String TAG = "CallLogHelper";

    /**
     * Returns noOfTimes from the master row for callerId, or -1 when no row matches. If several
     * rows match, the loop keeps overwriting count, so the last row's value wins; a failed read on
     * one row keeps the previous value.
     */
    public int checkNoOfTimesCalled(String callerId) {
        int count = -1;
        sQuery = "select * from master_contacts_log where contact_id=?";
        open();
        // A null callerId becomes the text "null" through String.valueOf, so it matches no real id
        // rather than throwing.
        Cursor cur = getSQLiteDatabase().rawQuery(sQuery, new String[]{String.valueOf(callerId)});
        if (cur.moveToFirst()) {
            do {
                try {
                    count = cur.getInt(cur.getColumnIndex("noOfTimes"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return count;
    }

    /**
     * Removes the contact's master row and all its child rows; everycall rows for the contact
     * stay.
     */
    public void deleteContact(String contactId) {
        open();
        delete(DBConfig.TBL_CALL_LOG_MASTER, "contact_id=?",
                new String[]{String.valueOf(contactId)});
        delete(DBConfig.TBL_CALL_LOG_CHILD, "contact_id=?",
                new String[]{String.valueOf(contactId)});
        close();
    }

    /**
     * A null where clause deletes every row, so this empties all three call-log tables; the opcode
     * table is untouched.
     */
    public void deleteContacts() {
        open();
        delete(DBConfig.TBL_CALL_LOG_EVERYCALL, null,
                null);
        delete(DBConfig.TBL_CALL_LOG_MASTER, null,
                null);
        delete(DBConfig.TBL_CALL_LOG_CHILD, null,
                null);
        close();
    }

    // Keeps only the five newest child entries of the contact.
    public void deleteExcessContacts(String contactId) {

        // Newest is by _id, not by time. Example: a contact with child ids 1 to 8 keeps 8, 7, 6, 5
        // and 4, and rows 1, 2 and 3 are deleted; other contacts' rows are never touched because
        // both the outer and inner query filter on the same id.
        sQuery = "DELETE FROM child_contacts_log WHERE contact_id = ? and _id NOT IN (SELECT _id FROM child_contacts_log where contact_id = ? ORDER BY _id DESC LIMIT 5 )";
        open();
        execSQL(sQuery, new Object[]{contactId, contactId});
        close();
    }

    /**
     * Each list element is turned into text with String.valueOf, so the list may hold numbers or
     * strings; the same ids are bound for both tables.
     */
    public void deleteSelectedContacts(ArrayList deleteList) {
        String[] ids = new String[deleteList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(deleteList.get(i));
        }
        // For three ids, nCopies and join give "?,?,?", making the clause contact_id in (?,?,?)
        // with one bound value per placeholder.
        String placeholders = TextUtils.join(",", Collections.nCopies(ids.length, "?"));
        open();
        delete(DBConfig.TBL_CALL_LOG_MASTER, "contact_id in (" + placeholders + ")",
                ids);
        delete(DBConfig.TBL_CALL_LOG_CHILD, "contact_id in (" + placeholders + ")",
                ids);
        close();
    }

    public Cursor getCallLogList(int noOfTimes) {
        // Returns everycall rows whose noOfTimes equals the argument, newest insert first; the
        // caller owns the Cursor and must close it.
        sQuery = "select * from contacts_log where noOfTimes='" + noOfTimes + "' ORDER BY _id DESC";
        open();
        return execRawQuery(sQuery);
    }

    public int getCallLogListCount() {
        sQuery = "select count(*) from master_contacts_log";
        open();
        // count(*) always yields exactly one row, so moveToFirst needs no check here; the result
        // is the number of master rows.
        Cursor cur = execRawQuery(sQuery);
        cur.moveToFirst();
        int i = cur.getInt(0);
        cur.close();
        close();
        return i;
    }

    public Cursor getChildCallLogList(String contactId) {
        // The inner join attaches the master row's contactName to at most five child rows, newest
        // time first; child rows with no matching master row are left out.
        sQuery = "select c.*,m.contactName from child_contacts_log c join master_contacts_log m on c.contact_id = m.contact_id where c.contact_id=? ORDER BY c.time DESC LIMIT 5";
        open();
        return getSQLiteDatabase().rawQuery(sQuery, new String[]{String.valueOf(contactId)});
    }

    public Cursor getMasterCallLogList(long offset, long pageSize) {
        // Pages through master rows newest first, and the correlated subquery adds totalTime from
        // that contact's latest child row, or null if it has none. Example: pageSize 20 and offset
        // 40 return the 41st to 60th newest rows.
        sQuery = "select m.* , ( select c.totalTime from child_contacts_log c where c.contact_id = m.contact_id ORDER BY time DESC LIMIT 1 ) as totalTime from master_contacts_log m ORDER BY _id DESC LIMIT " + pageSize + " OFFSET " + offset;
        open();
        return execRawQuery(sQuery);
    }

    /**
     * Counts rows for this opcode and user; insertOpcode treats zero as not yet stored.
     */
    public int getOpcode(String opcode, String userName) {
        sQuery = "select * from opcode where opcode=? and userName=?";
        open();
        Cursor cur = getSQLiteDatabase().rawQuery(sQuery,
                new String[]{String.valueOf(opcode), String.valueOf(userName)});
        int count = cur.getCount();
        cur.close();
        return count;
    }

    /**
     * Same count with an extra status filter, such as the "pending" value insertOpcode writes.
     */
    public int getOpcode(String opcode, String userName, String serverSent) {
        sQuery = "select * from opcode where opcode=? and userName=? and serverSent=?";
        open();
        Cursor cur = getSQLiteDatabase().rawQuery(sQuery,
                new String[]{String.valueOf(opcode), String.valueOf(userName), String.valueOf(serverSent)});
        int count = cur.getCount();
        cur.close();
        return count;
    }

    /**
     * Returns every row for the opcode across all users; the caller closes the Cursor.
     */
    public Cursor getOpcodeTime(String opcode) {
        sQuery = "select * from opcode where opcode=? ";
        open();
        return getSQLiteDatabase().rawQuery(sQuery, new String[]{String.valueOf(opcode)});
    }

    public Cursor getOpcodeTime1(String serverSent) {
        // Returns the single everycall row with the highest _id, as a Cursor the caller must
        // close.
        sQuery = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
        open();
        return execRawQuery(sQuery);
    }

    /**
     * Returns contact_id of the everycall row with the highest _id, or an empty string when the
     * table is empty or the read fails.
     */
    public String getfirst_Contact() {
        sQuery = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
        open();
        Cursor cur = execRawQuery(sQuery);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    try {
                        // Returning from inside the loop ends on the first row, and the finally
                        // block closes the Cursor on both this and the error return.
                        return cur.getString(cur.getColumnIndex("contact_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    } finally {
                        cur.close();
                    }
                } while (cur.moveToNext());
            }
            // Reached only when the query returned no rows.
            cur.close();
        }
        return "";
    }

    /**
     * Appends an everycall row with flag fixed at "1", callFlag stored as noOfTimes and
     * lastCalledTime set to the current epoch milliseconds.
     */
    public void insertCallLog(String contactId, String name, int callFlag, String totalTime) {

        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("flag", "1");
        values.put("noOfTimes", callFlag);
        values.put("contactName", name);
        values.put("lastCalledTime", System.currentTimeMillis());
        values.put("totalTime", totalTime);
        open();
        insert(DBConfig.TBL_CALL_LOG_EVERYCALL, null,
                values);
        close();
    }

    public void insertCallLogChild(String contactId,String totalTime) {

        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("time", System.currentTimeMillis());
        // A null duration is stored as "0:00".
        values.put("totalTime", totalTime==null?"0:00":totalTime);
        // typeOfCall is always "1"; the loggedHost column is left null.
        values.put("typeOfCall", "1");
        open();
        insert(DBConfig.TBL_CALL_LOG_CHILD, null,
                values);
        close();
    }

    /**
     * Inserts without checking for an existing row, so two calls for the same contact leave two
     * master rows; updateCallLogMaster changes an existing row instead.
     */
    public void insertCallLogMaster(String contactId, String name, int callFlag) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("flag", "1");
        values.put("noOfTimes", callFlag);
        values.put("contactName", name);
        values.put("lastCalledTime", System.currentTimeMillis());
        open();
        insert(DBConfig.TBL_CALL_LOG_MASTER, null,
                values);
        close();
    }

    public void insertOpcode(String opcode, String userName) {
        // The pair is inserted only when no row for this opcode and user exists, so repeated calls
        // keep a single row.
        int count = getOpcode(opcode, userName);
        if (count == 0) {
            ContentValues values = new ContentValues();
            values.put("opcode", opcode);
            values.put("userName", userName);
            // New rows start as pending with the current epoch milliseconds as time.
            values.put("serverSent", "pending");
            values.put("time", System.currentTimeMillis());
            open();
            insert(DBConfig.TBL_OPCODE, null,
                    values);
            close();
        }
    }

    /**
     * Overwrites noOfTimes with callFlag rather than adding to it and refreshes lastCalledTime; a
     * null name keeps the stored name. No row changes when the contact has no master row.
     */
    public void updateCallLogMaster(String contactId, String name, int callFlag) {

        ContentValues values = new ContentValues();
        values.put("noOfTimes", callFlag);
        if (name != null)
            values.put("contactName", name);
        values.put("lastCalledTime", System.currentTimeMillis());
        open();
        update(DBConfig.TBL_CALL_LOG_MASTER, values,
                "contact_id" + "=?", new String[]{contactId});
        close();
    }

    /**
     * Sets serverSent on every row for this user and opcode pair, which the three-argument
     * getOpcode can then filter on.
     */
    public void updateOpcode(String opcode, String userName, String serverSent) {

        ContentValues values = new ContentValues();
        values.put("serverSent", serverSent);

        open();
        update(DBConfig.TBL_OPCODE, values,
                "userName" + "=? and opcode=?", new String[]{userName, opcode});
        close();
    }
}
