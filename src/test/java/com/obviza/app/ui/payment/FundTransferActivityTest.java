package com.obviza.app.ui.payment;

import android.widget.EditText;

import com.obviza.app.R;
import com.obviza.app.ui.generic.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HttpApi;

import static com.obviza.app.ui.payment.PaymentTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FundTransferActivityTest {
    /**
     * JUnit makes a new instance for each test, so this holds the URL from before signedIn
     * overwrote it, and tearDown puts it back.
     */
    private final String savedApi = SettingsActivity.API;
    private HttpApi api;
    private FundTransferActivity screen;

    @Before
    public void setUp() throws Exception {
        api = signedIn();
        screen = Robolectric.buildActivity(FundTransferActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        api.close();
        SettingsActivity.API = savedApi;
    }

    private void transfer(String receiver, String amount) {
        ((EditText) screen.findViewById(R.id.to_acc_no)).setText(receiver);
        ((EditText) screen.findViewById(R.id.amt_transact)).setText(amount);
        // Calls the handler directly with the button view instead of clicking it.
        screen.transactAcc(screen.findViewById(R.id.transactButton));
    }

    private void assertRefusedLocally(String message) {
        assertEquals(message, dialogMessage());
        // Zero requests shows that validation stopped the transfer before any HTTP call, and the
        // null toast shows that no answer was displayed.
        assertEquals("the stand-in got a request", 0, api.requests());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incompleteFormsAreRefusedAndSendNothing() {
        transfer("", "5");
        assertRefusedLocally("Please enter Receiver Number !");
        transfer(RECEIVER, "");
        assertRefusedLocally("Please enter Amount !");
        transfer(RECEIVER, "0.5");
        assertRefusedLocally("Please enter amount above 1 USD  !");
        // "." is not a number, yet it gets the same below-1 message as "0.5" rather than a
        // separate error.
        transfer(RECEIVER, ".");
        assertRefusedLocally("Please enter amount above 1 USD  !");
        // After four refusals the balance is still the starting 10 USD.
        assertEquals(10, api.balance(USER), 0);
    }

    @Test
    public void transferAboveTheBalanceShowsTheRefusal() throws Exception {
        transfer(RECEIVER, "25");
        assertEquals("Insufficient balance", awaitToast(1));
        assertEquals(1, api.requests());
        assertEquals(10, api.balance(USER), 0);
        assertEquals(0, api.balance(RECEIVER), 0);
    }

    @Test
    public void closingTheScreenDuringATransferClosesItsDialog() throws Exception {
        // This test builds its own controller, because the screen from setUp has none to destroy;
        // transfer then acts on this one.
        ActivityController<FundTransferActivity> controller = Robolectric.buildActivity(FundTransferActivity.class).setup();
        screen = controller.get();
        transfer(RECEIVER, "4");
        // Destroys the screen while the request is in flight: its dialog must be dismissed, but
        // the answer still arrives as a toast, with 4 shown as "4.00".
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("4.00 USD transferred to 2002", awaitToast(1));
    }

    @Test
    public void deadApiShowsTransactionFailed() throws Exception {
        api.close();
        transfer(RECEIVER, "4");
        assertEquals("Transaction Failed!", awaitToast(1));
    }
}
