package com.obviza.app.ui.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.obviza.app.ui.generic.SettingsActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import standin.HttpApi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the payment screens' tests share: the signed-in account on the HTTP API stand-in. */
final class PaymentTests {
    static final String USER = "1001", PASSWORD = "secret", RECEIVER = "2002";

    private PaymentTests() { }

    /** Starts the stand-in with the user (10 USD) and a receiver, points SettingsActivity.API at it, signs in. */
    static HttpApi signedIn() throws IOException {
        HttpApi api = new HttpApi().account(USER, PASSWORD, 10).account(RECEIVER, "other", 0);
        SettingsActivity.API = api.baseUrl();
        RuntimeEnvironment.getApplication().getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit()
                .putString("PREF_USER_NAME", USER).putString("PREF_USER_PASSWORD", PASSWORD).commit();
        return api;
    }

    /** Idles the main looper until the n-th toast of the test shows (the AsyncTask's answer), and returns its text. */
    static String awaitToast(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() >= n) return ShadowToast.getTextOfLatestToast();
            Thread.sleep(20);
        }
        fail("no toast #" + n + " within 10 s");
        return null;
    }

    /** The message of the dialog shown last, or null when none shows. */
    static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }
}
