package com.obviza.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obviza.app.host.Host;
import com.obviza.app.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): runs the app in its host, Robolectric, against the stand-ins on
 * 127.0.0.1, and uses it as a person would: the splash, sign in with -Dstart.user,
 * -Dstart.password and -Dstart.opcode, the main screen, and with -Dstart.number a call that is
 * ended after -Dstart.talk milliseconds. It prints what each screen shows and writes a PNG of each
 * under target/screens/. It checks nothing: it only does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        Host.startStandIns();
        String number = System.getProperty("start.number", "");
        Host.sipSwitch.answer(number.isEmpty() ? "200" : number);
        Host.bindSipService();
        try {
            Activity splash = Host.start(SplashScreen.class, new Intent());
            show(splash, "1-splash");

            Activity start = Host.next(5000);
            show(start, "2-start");
            Host.type(start, R.id.userName, System.getProperty("start.user", Host.USER));
            Host.type(start, R.id.userPassword, System.getProperty("start.password", Host.PASSWORD));
            Host.type(start, R.id.opCode, System.getProperty("start.opcode", Host.OPCODE));
            start.findViewById(R.id.signIn).performClick();

            Activity main = Host.next(20000);
            if (main == null) {
                show(start, "2-start-refused");
                return;
            }
            final Activity home = main;
            Host.idleUntil(() -> Host.text(home, R.id.balanceTxt).length() > 0 || Host.text(home, R.id.statusTxt).length() > 0
                    && !Host.text(home, R.id.statusTxt).equals("Connected"), 15000);
            show(main, "3-main");
            if (number.isEmpty()) {
                return;
            }

            Host.type(main, R.id.phoneNumber, number);
            main.findViewById(R.id.callButton).performClick();
            final Activity call = Host.next(5000);
            final TextView status = (TextView) call.findViewById(R.id.call_status);
            Host.idleUntil(() -> status.getText().toString().equals("Connected") || call.isFinishing(), 15000);
            Host.idleUntil(() -> false, Long.getLong("start.talk", 3000));
            show(call, "4-call");
            if (!call.isFinishing()) {
                ((com.obviza.app.ui.CallLandingActivity) call).onCallEnd(null);
            }
            Host.idleUntil(() -> false, 1000);
            show(main, "5-main-after-call");
        } finally {
            Host.stopStandIns();
        }
    }

    static void show(Activity activity, String name) throws Exception {
        System.out.print(Host.describe(activity));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.print("  dialog:\n" + Host.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Host.png(activity, name);
        System.out.println("  -> target/screens/" + name + ".png");
    }
}
