/*
 * Tests the call-history list, its per-number detail sheet and contact picking. Before each test,
 * FakeContacts is installed as the contacts provider, Bob's photo URI is given a generated 100×100
 * PNG, the switch is told to answer 200 and 300, and the user signs in. callAndHangUp places and
 * ends real calls to fill the log, openHistory opens the list from the menu, and started reports
 * the next started activity together with SettingsActivity.callingNumber.
 */
package com.obviza.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.obviza.app.R;
import com.obviza.app.host.Host;
import com.obviza.app.ui.Fragment.CallHistoryFragment;
import com.obviza.app.ui.generic.SettingsActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The call history list, its detail sheet and contacts.
 */
public class CallHistoryTest extends WithStandIns {

    MainActivity main;

    @Before
    public void contacts() throws IOException {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The PNG is built in memory. Each open of PHOTO gets a new stream over the same bytes, so
        // the photo can be read more than once.
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(FakeContacts.PHOTO, () -> new ByteArrayInputStream(photo.toByteArray()));
        // Both numbers dialled below must be answered for callAndHangUp to see "Connected".
        Host.sipSwitch.answer("200").answer("300");
        main = signedIn();
    }

    void callAndHangUp(String number) {
        Host.type(main, R.id.phoneNumber, number);
        main.findViewById(R.id.callButton).performClick();
        final CallLandingActivity call = (CallLandingActivity) Host.next(5000);
        assertTrue(Host.idleUntil(() -> Host.text(call, R.id.call_status).equals("Connected"), 10000));
        call.onCallEnd(null);
        // Waiting for the call screen to be destroyed keeps the next call from starting while this
        // one is still closing.
        assertTrue(Host.idleUntil(call::isDestroyed, 5000));
    }

    CallHistoryFragment openHistory() {
        shadowOf(main).clickMenuItem(R.id.action_history);
        return (CallHistoryFragment) Host.next(2000);
    }

    String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The result reads like ".ui.CallLandingActivity 200".
        return intent.getComponent().getShortClassName() + " " + SettingsActivity.callingNumber;
    }

    @Test
    public void theHistoryListsCallsAndOpensTheDetailSheet() {
        callAndHangUp("200");
        callAndHangUp("300");
        callAndHangUp("200");

        CallHistoryFragment history = openHistory();
        ListView list = (ListView) history.findViewById(R.id.list_view);
        // Three calls to two numbers give two rows. Alice's row carries "(2)" for her two calls to
        // 200.
        assertEquals(2, list.getCount());
        View bob = list.getAdapter().getView(0, null, list);
        View alice = list.getAdapter().getView(1, null, list);
        assertTrue(Host.text(bob, R.id.name).startsWith("Bob\t00:0"));
        assertTrue(Host.text(alice, R.id.name).startsWith("Alice(2)\t00:0"));
        // The number line is the number, a tab, then the date as yyyy-MM-dd and a 12-hour time
        // with AM or PM.
        assertTrue(Host.text(alice, R.id.number).matches("200\t\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M"));
        // Bob's photo shows, not his letter
        assertEquals(100, ((BitmapDrawable) ((ImageView) bob.findViewById(R.id.caller_image)).getDrawable()).getBitmap().getWidth());

        // the picture marks the row, the call icon calls its number
        alice.findViewById(R.id.caller_image).performClick();
        // Marking adds the number to the static deletingLogs and turns the row grey.
        assertTrue(CallHistoryFragment.deletingLogs.contains("200"));
        assertEquals(Color.GRAY, ((ColorDrawable) alice.getBackground()).getColor());
        alice.findViewById(R.id.calling_image).performClick();
        assertEquals(".ui.CallLandingActivity 200", started());

        // a row returns its number, whose calls the detail sheet shows
        shadowOf(list).performItemClick(1);
        // The item click finishes the history screen with a result. That result is not delivered
        // by itself, so the next line hands it to main.
        assertTrue(history.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, CallHistoryFragment.class), shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        // An always-true condition with no timeout lets queued main-thread work run, so main can
        // show the sheet.
        Host.idleUntil(() -> true, 0);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("callhistory_detail");
        ListView calls = (ListView) sheet.getDialog().findViewById(R.id.callhistory_detail_phone_list);
        // The sheet lists both calls made to 200.
        assertEquals(2, calls.getCount());
        // re-created, as on a rotation, the sheet still shows the number's calls
        final MainActivity old = main;
        main.recreate();
        // recreate installs a new instance in the static MainActivity.mainActivity, so waiting for
        // it to differ from old means the new activity exists.
        assertTrue(Host.idleUntil(() -> MainActivity.mainActivity != old, 3000));
        main = MainActivity.mainActivity;
        sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("callhistory_detail");
        assertEquals(2, ((ListView) sheet.getDialog().findViewById(R.id.callhistory_detail_phone_list)).getCount());
        sheet.getDialog().findViewById(R.id.fab_call_history).performClick();
        assertEquals(".ui.CallLandingActivity 200", started());

        // Clear all
        history = openHistory();
        // The list is checked both as it stands and after reopening, which shows the clear reached
        // the stored log and not just the adapter.
        shadowOf(history).clickMenuItem(R.id.action_clear_all);
        assertEquals(0, ((ListView) history.findViewById(R.id.list_view)).getCount());
        assertEquals(0, ((ListView) openHistory().findViewById(R.id.list_view)).getCount());
    }

    @Test
    public void aPickedContactOffersItsNumbers() {
        shadowOf(main).clickMenuItem(R.id.action_contacts);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        // The dialog offers Alice's numbers 200 and 201. Item 1 is 201, which fills the number
        // field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("201", Host.text(main, R.id.phoneNumber));
    }
}
