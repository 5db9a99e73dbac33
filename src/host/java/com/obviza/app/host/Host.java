package com.obviza.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obviza.app.service.SipService;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.ZeoAppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.HttpApi;
import standin.OperatorSwitch;

/**
 * The host's part of a run under Robolectric, for the start command and the tests: starts the
 * stand-ins on 127.0.0.1 and points the app's fixed addresses at them, hands SipService's binder
 * to bindService, moves on to the activities the app starts, and shows what a screen holds.
 */
public class Host {

    public static final String OPCODE = "4455", USER = "1001", PASSWORD = "secret", BALANCE = "12.34565";

    public static OperatorSwitch sipSwitch;
    public static HttpApi api;
    public static SipService sipService;
    public static final short TONE = 1000;
    static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /**
     * Starts the switch and the HTTP API with one operator and one account, whose balance the API
     * keeps and the switch reads, and points SettingsActivity.FetchIps, SettingsActivity.API and
     * ZeoAppContext.appspotUrls at them.
     */
    public static void startStandIns() throws IOException {
        api = new HttpApi().account(USER, PASSWORD, Double.parseDouble(BALANCE));
        sipSwitch = new OperatorSwitch(OPCODE, USER, PASSWORD, () -> String.format(Locale.US, "%.5f", api.balance(USER)));
        api.operator(OPCODE, sipSwitch.address(), sipSwitch.address(), "balance", "{\"data\":\"udp:001:nnrrsg:16\"}");
        System.setProperty("javax.net.ssl.trustStore", sipSwitch.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        SettingsActivity.FetchIps = new String[]{sipSwitch.address()};
        SettingsActivity.API = api.baseUrl();
        ZeoAppContext.appspotUrls = new String[]{api.host()};
    }

    public static void stopStandIns() throws ReflectiveOperationException {
        if (sipService != null) {
            sipService.onDestroy();
            // its killProcess doesn't end this JVM: drop the SIP objects the process would lose
            for (String name : new String[]{"sipInvite", "sipRegister", "sipFetch", "sipBalance"}) {
                Field field = SipService.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            sipService = null;
        }
        sipSwitch.close();
        api.close();
    }

    /**
     * Creates SipService and tells Robolectric to hand its binder to whoever binds it.
     */
    public static SipService bindSipService() {
        Application app = RuntimeEnvironment.getApplication();
        controllers.clear();
        // the device's microphone: a steady tone, 8 samples a millisecond as a real one gives them
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(buffer, offset, offset + size, TONE);
                return size;
            }
        });
        sipService = Robolectric.buildService(SipService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), sipService.onBind(null));
        return sipService;
    }

    /**
     * Runs the main looper until the condition holds; false when it didn't within the time.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            // the looper's clock goes with the real one, so timers and delayed posts come due
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // the system destroys the activities that finished
            for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
                if (controller.get().isFinishing()) {
                    controllers.remove(controller);
                    controller.pause().stop().destroy();
                }
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Waits for the next activity the app starts and brings it up as the system would; null when
     * the app started none within the time.
     */
    public static Activity next(long millis) {
        final Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        if (started[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return start(type, started[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Brings an activity up as the system does for the intent.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        // the window is on screen, so its views (a running Chronometer) hear that they are visible
        controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return controller.get();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The texts a screen shows, in view order, one per line.
     */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(" (").append(activity.getTitle()).append(")\n");
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    public static String describe(View root) {
        StringBuilder out = new StringBuilder();
        describe(root, out);
        return out.toString();
    }

    static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                out.append("  ").append(view instanceof EditText ? "[" + text + "]" : text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the activity's window into target/screens/<name>.png (needs native graphics).
     */
    public static void png(Activity activity, String name) throws IOException {
        png(activity.getWindow().getDecorView(), name);
    }

    public static void png(View root, String name) throws IOException {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
