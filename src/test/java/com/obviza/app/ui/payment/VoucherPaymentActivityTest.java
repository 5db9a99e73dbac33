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
public class VoucherPaymentActivityTest {
    private final String savedApi = SettingsActivity.API;
    private HttpApi api;
    private VoucherPaymentActivity screen;

    @Before
    public void setUp() throws Exception {
        api = signedIn().pin("12345678", 5);
        screen = Robolectric.buildActivity(VoucherPaymentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        api.close();
        SettingsActivity.API = savedApi;
    }

    private void recharge(String pin) {
        EditText field = (EditText) screen.findViewById(R.id.rechargepin);
        field.setText(pin);
        // The handler receives the EditText itself as its view argument.
        screen.rechargepin(field);
    }

    @Test
    public void emptyPinIsRefusedAndSendsNothing() {
        recharge("");
        assertEquals("Please enter Coupon Number !", dialogMessage());
        assertEquals("the stand-in got a request", 0, api.requests());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knownPinRechargesOnceThenIsRefused() throws Exception {
        // The stored PIN is "12345678", so the spaced form is accepted as the same voucher: the
        // balance goes from 10 + 5 to 15.
        recharge("1234 5678");
        assertEquals("Recharge successful: 5.00 USD added", awaitToast(1));
        assertEquals(15, api.balance(USER), 0);
        // The same PIN without the space is refused as already used; it is the second toast, and
        // the balance stays at 15.
        recharge("12345678");
        assertEquals("Pin already used", awaitToast(2));
        assertEquals(15, api.balance(USER), 0);
    }

    @Test
    public void closingTheScreenDuringARechargeClosesItsDialog() throws Exception {
        ActivityController<VoucherPaymentActivity> controller = Robolectric.buildActivity(VoucherPaymentActivity.class).setup();
        screen = controller.get();
        recharge("12345678");
        // Destroying the screen mid-request must dismiss its dialog, and the recharge still
        // completes with its toast.
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Recharge successful: 5.00 USD added", awaitToast(1));
    }
}
