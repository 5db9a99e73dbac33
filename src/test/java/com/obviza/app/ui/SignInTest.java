/*
 * Tests the path from the splash screen through sign-in: the operator's settings are fetched and
 * stored, the user registers, and the balance is read. signIn and signedIn drive StartActivity.
 * The checks read the USER_ACC_PREF preferences, the requests recorded by Host.sipSwitch, and
 * static state kept on SettingsActivity, ZeoAppContext and DataObject.
 */
package com.obviza.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obviza.app.R;
import com.obviza.app.host.Host;
import com.obviza.app.service.DataObject;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.Helper;
import com.obviza.app.utils.ZeoAppContext;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, sign in and fetch the operator's settings, register, balance.
 */
public class SignInTest extends WithStandIns {

    static SharedPreferences accPref() {
        // This is the preferences file where sign-in stores the operator's settings. It is read
        // through the application, so no activity is needed.
        return RuntimeEnvironment.getApplication().getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE);
    }

    @Test
    public void splashOpensTheSignInScreen() {
        Host.start(SplashScreen.class, new Intent());
        assertTrue(Host.next(5000) instanceof StartActivity);
    }

    @Test
    public void signInStoresTheOperatorsSettingsAndRegistersWithTheBalance() {
        MainActivity main = signedIn();
        assertEquals("$ 12.34565", Host.text(main, R.id.balanceTxt));
        assertEquals("$ 12.34565", ZeoAppContext.local_balance);
        for (String key : new String[]{ZeoAppContext.PREF_SIP_HOST, ZeoAppContext.PREF_OUTBOUND_HOST, ZeoAppContext.PREF_DUDATA_HOST}) {
            // The fetched settings point the SIP, outbound and data hosts at the switch's address.
            assertEquals(Host.sipSwitch.address(), accPref().getString(key, null));
        }
        assertEquals("http://" + Host.sipSwitch.address() + "/balance", accPref().getString(ZeoAppContext.PREF_BALANCE_URL, null));
        assertTrue(request("OPCODE").contains("obver: out0"));
        String register = request("REGISTER");
        // On failure, the whole REGISTER request is printed as the assertion message.
        assertTrue(register, register.contains("opcode: " + Host.OPCODE) && register.contains("tag: 1") && register.contains("setid: 001"));
        assertEquals(Host.OPCODE, accPref().getString(ZeoAppContext.PREF_OPCODE, null));
        assertTrue(accPref().getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false));
        assertFalse(SettingsActivity.registrationError);
        assertEquals("", ZeoAppContext.TEMP_NEWCODE);
        // mobile data: the data mode, with its set number as the four-character tail
        assertEquals("udp:001:nnrrsg:16:001", DataObject.getDataObjectInstance().getMparam());
        // REGISTER_FROM records that registration went over mobile data.
        assertEquals("mobileData", ZeoAppContext.REGISTER_FROM);

        // a stored sign-in goes straight on
        assertTrue(Host.start(StartActivity.class, new Intent()).isFinishing());
        assertTrue(Host.next(1000) instanceof MainActivity);
    }

    @Test
    public void aWrongPasswordIsForbidden() {
        StartActivity start = Host.start(StartActivity.class, new Intent());
        // A wrong password still reaches MainActivity. The refusal arrives later from registration
        // and shows as "Forbidden" in the status.
        final MainActivity main = (MainActivity) signIn(start, Host.USER, "wrong", Host.OPCODE);
        assertTrue(Host.idleUntil(() -> Host.text(main, R.id.statusTxt).length() > 0, 15000));
        assertEquals("Forbidden", Host.text(main, R.id.statusTxt));
        assertTrue(SettingsActivity.registrationError);
        assertEquals("Forbidden", SettingsActivity.registrationErrorReason);
    }

    @Test
    public void anUnknownCodeIsRefusedAndABlankFieldSendsNothing() {
        StartActivity start = Host.start(StartActivity.class, new Intent());
        // A blank password yields no activity and a toast, and no request of any kind reaches the
        // switch.
        assertNull(signIn(start, Host.USER, "", Host.OPCODE));
        assertEquals("Please enter user name, password and operator code !", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.sipSwitch.requests().isEmpty());

        // An unknown operator code gets an alert and leaves auto-login unset.
        assertNull(signIn(start, Host.USER, Host.PASSWORD, "9999"));
        assertEquals("Invalid Opcode !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(accPref().getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false));
    }

    @Test
    public void withoutAnAnswerTheSettingsComeOverHttp() {
        SettingsActivity.FetchIps = new String[]{"127.0.0.1:9"};
        StartActivity start = Host.start(StartActivity.class, new Intent());
        Activity main = signIn(start, Host.USER, Host.PASSWORD, Host.OPCODE);
        assertTrue(main instanceof MainActivity);
        assertEquals(Host.sipSwitch.address(), accPref().getString(ZeoAppContext.PREF_OUTBOUND_HOST, null));
        assertTrue(Host.idleUntil(() -> Host.text(main, R.id.statusTxt).equals("Connected"), 15000));
    }

    @Test
    public void aBalanceAnswerIsShownAndKept() {
        final MainActivity main = signedIn();
        // The answer 12.34565 is shown and kept rounded to four decimals as 12.3457. The request
        // carries the stored balance URL in its burl header.
        MainActivity.getBalance("");
        assertTrue(Host.idleUntil(() -> Host.text(main, R.id.balanceTxt).equals("$ 12.3457"), 10000));
        assertEquals("$ 12.3457", ZeoAppContext.local_balance);
        assertTrue(request("BALANCE").contains("burl: http://" + Host.sipSwitch.address() + "/balance"));
    }

    @Test
    public void onWifiTheWifiModeIsLoaded() throws Exception {
        signedIn();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device reports Wi-Fi as connected, a Wi-Fi mode is stored, and omsSetup reloads the
        // settings. The mparam becomes "tcp:002:ccxxxx:16" with its set number "002" added after a
        // colon.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        accPref().edit().putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, "tcp:002:ccxxxx:16").commit();
        Helper.omsSetup();
        assertEquals("tcp:002:ccxxxx:16:002", DataObject.getDataObjectInstance().getMparam());
    }
}
