/*
 * Runs CallLogHelper against a Robolectric application database to pin the rules of the call log
 * tables: call counts on master rows, pruning of child rows, deletion, and de-duplication of
 * opcodes.
 */
package com.obviza.app.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the call log tables that the history screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogHelperTest {

    /**
     * A new helper is built for each test instance over that test's application.
     */
    final CallLogHelper helper = new CallLogHelper(RuntimeEnvironment.getApplication());

    /**
     * Closes the cursor after counting, so the assertions leave no cursors open.
     */
    static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void mastersCountCallsAndChildrenKeepTheFiveNewest() {
        // An unknown number reports -1, not 0.
        assertEquals(-1, helper.checkNoOfTimesCalled("200"));
        helper.insertCallLogMaster("200", "Alice", 1);
        // Updating with a null name keeps the stored "Alice", as the child list shows below.
        helper.updateCallLogMaster("200", null, 2);
        assertEquals(2, helper.checkNoOfTimesCalled("200"));
        // Seven children for number 200, timed 00:01 through 00:07.
        for (int i = 1; i <= 7; i++) {
            helper.insertCallLogChild("200", "00:0" + i);
        }
        // A child with a null time is stored as '0:00', as the last assertion shows.
        helper.insertCallLogChild("300", null);
        // Pruning keeps the five newest children of 200, so 00:01 and 00:02 go and 300's row
        // stays: 5 + 1 = 6 rows.
        helper.deleteExcessContacts("200");
        Cursor children = helper.getChildCallLogList("200");
        assertEquals(5, children.getCount());
        children.moveToFirst();
        assertEquals("Alice", children.getString(children.getColumnIndex("contactName")));
        children.close();
        // open() is called before the raw queries run on the table.
        helper.open();
        assertEquals(6, count(helper.execRawQuery("select * from child_contacts_log")));
        assertEquals(0, count(helper.execRawQuery("select * from child_contacts_log where totalTime in ('00:01','00:02')")));
        assertEquals(1, count(helper.execRawQuery("select * from child_contacts_log where totalTime = '0:00'")));
    }

    @Test
    public void selectedAndAllContactsAreDeleted() {
        for (String number : new String[]{"200", "300", "400"}) {
            helper.insertCallLog(number, "Name", 1, "00:01");
            helper.insertCallLogMaster(number, "Name", 1);
            helper.insertCallLogChild(number, "00:01");
        }
        // Deleting 200 and 300 leaves only 400 among the log entries.
        helper.deleteSelectedContacts(new ArrayList<>(Arrays.asList("200", "300")));
        assertEquals(1, helper.getCallLogListCount());
        Cursor masters = helper.getMasterCallLogList(0, 10);
        masters.moveToFirst();
        assertEquals("400", masters.getString(masters.getColumnIndex("contact_id")));
        // The master list shows the time taken from the call log entry.
        assertEquals("00:01", masters.getString(masters.getColumnIndex("totalTime")));
        masters.close();
        helper.deleteContacts();
        assertEquals(0, helper.getCallLogListCount());
        assertEquals(0, count(helper.getCallLogList(1)));
    }

    @Test
    public void anOpcodeIsKeptOnceAndUpdated() {
        helper.insertOpcode("4455", "1001");
        // A second insert of the same pair is ignored, so the count stays at 1 and the status
        // update then changes that one row.
        helper.insertOpcode("4455", "1001");
        assertEquals(1, helper.getOpcode("4455", "1001"));
        helper.updateOpcode("4455", "1001", "sent");
        assertEquals(1, helper.getOpcode("4455", "1001", "sent"));
        assertEquals(0, helper.getOpcode("4455", "1001", "pending"));
    }
}
