/*
 * Robolectric tests that sign in through signedIn(), open an entry of MainActivity's menu and
 * check what the opened screen shows, sends or stores. Host.next returns the activity just
 * started, and Host.api holds the account balances that the transfer and the recharge change. The
 * transfer-and-recharge test runs as one sequence: the recharge check counts the transfer's toast
 * as the first of two, and the final balance includes both the transfer and the recharge.
 */
package com.obviza.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.obviza.app.R;
import com.obviza.app.host.Host;
import com.obviza.app.ui.payment.FundTransferActivity;
import com.obviza.app.ui.payment.VoucherPaymentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens the main screen's menu opens: my account, fund transfer, voucher recharge and
 * settings.
 */
public class AccountAndSettingsTest extends WithStandIns {

    @Test
    public void myAccountShowsTheSignedInUserAndBalance() {
        MainActivity main = signedIn();
        shadowOf(main).clickMenuItem(R.id.action_account);
        myaccount account = (myaccount) Host.next(2000);
        assertEquals("Username : " + Host.USER, Host.text(account, R.id.pin));
        assertEquals("Password : " + Host.PASSWORD, Host.text(account, R.id.password));
        // The sign-in balance appears with all five decimals, while a refreshed balance appears
        // rounded to four.
        assertEquals("Balance     : $ 12.34565", Host.text(account, R.id.balance));
    }

    @Test
    public void transferAndRechargeGoToTheApi() {
        // Gives the API a receiving account "2002" starting at 0 and a recharge pin "556677" worth
        // 5, which the transfer and voucher steps below use.
        Host.api.account("2002", "other", 0).pin("556677", 5);
        MainActivity main = signedIn();
        shadowOf(main).clickMenuItem(R.id.action_transfer);
        FundTransferActivity transfer = (FundTransferActivity) Host.next(2000);
        Host.type(transfer, R.id.to_acc_no, "2002");
        Host.type(transfer, R.id.amt_transact, "2");
        transfer.findViewById(R.id.transactButton).performClick();
        assertTrue(Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("2.00 USD transferred to 2002", ShadowToast.getTextOfLatestToast());
        // The receiving account went from 0 to 2.
        assertEquals(2, Host.api.balance("2002"), 0.001);
        // the switch reads the same account: the next balance request shows the amount sent
        MainActivity.getBalance("");
        // The user's 12.34565 minus the 2 sent is 10.34565, which the refreshed label shows
        // rounded to four decimals as 10.3457.
        assertTrue(Host.idleUntil(() -> Host.text(main, R.id.balanceTxt).equals("$ 10.3457"), 10000));

        shadowOf(main).clickMenuItem(R.id.action_voucher);
        VoucherPaymentActivity voucher = (VoucherPaymentActivity) Host.next(2000);
        ((EditText) voucher.findViewById(R.id.rechargepin)).setText("556677");
        // The handler is called directly with null as the clicked view.
        voucher.rechargepin(null);
        // The transfer's toast already exists, so the test waits for a second toast rather than
        // for any toast.
        assertTrue(Host.idleUntil(() -> ShadowToast.shownToastCount() == 2, 10000));
        assertEquals("Recharge successful: 5.00 USD added", ShadowToast.getTextOfLatestToast());
        // The user's balance is the starting BALANCE minus the 2 transferred plus the 5 recharged.
        assertEquals(Double.parseDouble(Host.BALANCE) - 2 + 5, Host.api.balance(Host.USER), 0.001);
    }

    @Test
    public void settingsShowTheirSummariesAndKeepAChange() {
        MainActivity main = signedIn();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsPreferenceActivity settings = (SettingsPreferenceActivity) Host.next(2000);
        // The settings live in a PreferenceFragment placed in android.R.id.content, so they are
        // found through the fragment manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference optimization = (ListPreference) fragment.findPreference("optimization");
        CheckBoxPreference echo = (CheckBoxPreference) fragment.findPreference(SettingsPreferenceActivity.PREF_ECHO);
        // These are the summaries shown for the initial values.
        assertEquals("Balanced", optimization.getSummary());
        assertEquals("Enabled", echo.getSummary());

        // Each summary follows its change at once, and both new values land in the default shared
        // preferences read below.
        echo.setChecked(false);
        assertEquals("Select AcousticEchoCanceler", echo.getSummary());
        optimization.setValue("3");
        assertEquals("Best quality", optimization.getSummary());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(SettingsPreferenceActivity.PREF_ECHO, true));
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(settings).getString("optimization", null));
    }
}
