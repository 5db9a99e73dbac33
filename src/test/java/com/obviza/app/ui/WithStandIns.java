package com.obviza.app.ui;

import android.app.Activity;
import android.content.Intent;

import com.obviza.app.R;
import com.obviza.app.host.Host;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.ZeoAppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app against the stand-ins, as the start command runs it; each test starts from a fresh
 * process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIns {

    @Before
    public void startHost() throws Exception {
        System.setProperty("zoolu.transaction_timeout", "3000");
        SettingsActivity.registrationError = false;
        SettingsActivity.registrationErrorReason = "";
        SettingsActivity.callingNumber = "";
        ZeoAppContext.TEMP_NEWCODE = "na";
        ZeoAppContext.REGISTER_FROM = "REG_WIFI";
        MainActivity.balanceFromSipREG = "";
        Host.startStandIns();
        Host.bindSipService();
    }

    @After
    public void stopHost() throws Exception {
        Host.stopStandIns();
    }

    /**
     * How many requests of the method the switch got.
     */
    protected static int requests(String method) {
        int n = 0;
        for (String request : Host.sipSwitch.requests()) {
            n += request.startsWith(method + " ") ? 1 : 0;
        }
        return n;
    }

    /**
     * The first request of the method the switch got, "" when none.
     */
    protected static String request(String method) {
        for (String request : Host.sipSwitch.requests()) {
            if (request.startsWith(method + " ")) {
                return request;
            }
        }
        return "";
    }

    /**
     * Types the account on the sign-in screen and taps Sign in; the screen that follows, or null.
     */
    protected static Activity signIn(StartActivity start, String user, String password, String opcode) {
        Host.type(start, R.id.userName, user);
        Host.type(start, R.id.userPassword, password);
        Host.type(start, R.id.opCode, opcode);
        start.findViewById(R.id.signIn).performClick();
        return Host.next(15000);
    }

    /**
     * Signs in with the stand-ins' account and waits for the registration.
     */
    protected static MainActivity signedIn() {
        StartActivity start = Host.start(StartActivity.class, new Intent());
        final MainActivity main = (MainActivity) signIn(start, Host.USER, Host.PASSWORD, Host.OPCODE);
        assertTrue(Host.idleUntil(() -> Host.text(main, R.id.balanceTxt).length() > 0, 15000));
        assertEquals("Connected", Host.text(main, R.id.statusTxt));
        return main;
    }
}
