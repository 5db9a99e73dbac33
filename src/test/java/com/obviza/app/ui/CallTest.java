/*
 * Tests that drive calls through MainActivity's call button and CallLandingActivity, while
 * Host.sipSwitch answers or refuses numbers and records every request it receives. The Speaker
 * shadow takes over AudioTrack.write and keeps each played sample in heard, so heardTheTone can
 * look for Host.TONE coming back. The @Before clears heard and registers a receiver that appends
 * the SIG_RESPONSE of each INCALL_RECEIVER broadcast to reasons. call signs in on first use in a
 * test, then dials the number and returns the call screen.
 */
package com.obviza.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;

import com.obviza.app.R;
import com.obviza.app.db.CallLogHelper;
import com.obviza.app.host.Host;
import com.obviza.app.media.udp.UdpAudio;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.ZeoAppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * A call through the call screen and SipService, its controls, its end and refusals, a network
 * change, and the notification's hang-up.
 */
@Config(shadows = CallTest.Speaker.class)
public class CallTest extends WithStandIns {

    /**
     * The loudspeaker: keeps the samples the app plays.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * The list is static and synchronized because samples may be written and scanned from
         * different threads. heardTheTone also locks it while iterating, as synchronizedList
         * requires.
         */
        static final List<Short> heard = Collections.synchronizedList(new ArrayList<Short>());

        @Implementation
        protected int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
            for (int i = 0; i < sizeInShorts; i++) {
                heard.add(audioData[offsetInShorts + i]);
            }
            return sizeInShorts;
        }
    }

    /**
     * Holds the call-state reasons in arrival order. The ringing test checks that "Ringing" came
     * before "Connected".
     */
    final List<String> reasons = Collections.synchronizedList(new ArrayList<String>());
    MainActivity main;

    @Before
    public void signInAndListen() {
        // heard is static, so samples from an earlier test would otherwise count as the tone.
        Speaker.heard.clear();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reasons.add(intent.getStringExtra(ZeoAppContext.SIG_RESPONSE));
            }
        }, new IntentFilter(ZeoAppContext.INCALL_RECEIVER));
    }

    CallLandingActivity call(String number) {
        if (main == null) {
            main = signedIn();
        }
        Host.type(main, R.id.phoneNumber, number);
        main.findViewById(R.id.callButton).performClick();
        return (CallLandingActivity) Host.next(5000);
    }

    boolean connected(CallLandingActivity call) {
        return Host.idleUntil(() -> Host.text(call, R.id.call_status).equals("Connected"), 10000);
    }

    boolean heardTheTone() {
        return Host.idleUntil(() -> {
            synchronized (Speaker.heard) {
                for (short sample : Speaker.heard) {
                    // A sample within 63 of Host.TONE counts as the tone, leaving room for small
                    // changes on the audio path.
                    if (Math.abs(sample - Host.TONE) < 64) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
    }

    @Test
    public void aCallRingsConnectsCarriesAudioAndEndsWithBye() {
        Host.sipSwitch.answer("200");
        final CallLandingActivity call = call("200");
        assertEquals("200", Host.text(call, R.id.caller_number));
        assertTrue(connected(call));
        // Both reasons must appear. indexOf returns -1 when "Ringing" is missing, which fails the
        // first check.
        assertTrue(reasons.indexOf("Ringing") >= 0 && reasons.indexOf("Ringing") < reasons.indexOf("Connected"));
        String invite = request("INVITE");
        // For example, the mparam header must read "001:nnrrsg:16:" followed by the opcode and a
        // colon.
        for (String header : new String[]{"build: ", "opcode: " + Host.OPCODE, "mparam: 001:nnrrsg:16:" + Host.OPCODE + ":", "setid: 001", "imei: "}) {
            assertTrue(header, invite.contains(header));
        }
        // the call notification, with its hang-up action
        Notification notification = shadowOf(Host.sipService).getLastForegroundNotification();
        assertEquals("Hang up", notification.actions[0].title.toString());

        assertTrue("the echo was not heard", heardTheTone());
        assertTrue(Host.idleUntil(() -> !Host.text(call, R.id.call_Timer).equals("00:00"), 5000));

        call.onCallEnd(null);
        assertTrue(Host.idleUntil(() -> requests("BYE") == 1, 5000));
        assertTrue(call.isDestroyed());
        // Ending the call releases the wake lock taken for it.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Connected", Host.text(main, R.id.statusTxt));
        // The call is written to the call log once.
        assertEquals(1, new CallLogHelper(main).checkNoOfTimesCalled("200"));
    }

    @Test
    public void usingPortHoppingTheEchoIsHeard() {
        // The operator settings switch the data mode to "usp:001:nnrrsg:16", and the INVITE's
        // mparam then reads "001:nnrrsg+sp:16:".
        Host.sipSwitch.answer("200").omsSettings("{\"data\":\"usp:001:nnrrsg:16\",\"values\":\"11,11\"}");
        CallLandingActivity call = call("200");
        assertTrue(connected(call));
        assertTrue(request("INVITE").contains("mparam: 001:nnrrsg+sp:16:"));
        assertTrue("the echo was not heard", heardTheTone());
        call.onCallEnd(null);
        assertTrue(Host.idleUntil(() -> requests("BYE") == 1, 5000));
    }

    @Test
    public void overTlsTheEchoIsHeard() {
        // TCP settings give an INVITE mparam of "001:ccxxxx+tr200:16:".
        Host.sipSwitch.answer("200").omsSettings("{\"data\":\"tcp:001:ccxxxx:16\",\"tcpptime\":\"10\",\"tcpSockInc\":\"1\"}");
        CallLandingActivity call = call("200");
        assertTrue(connected(call));
        assertTrue(request("INVITE").contains("mparam: 001:ccxxxx+tr200:16:"));
        assertTrue("the echo was not heard", heardTheTone());
        call.onCallEnd(null);
        assertTrue(Host.idleUntil(() -> requests("BYE") == 1, 5000));
    }

    @Test
    public void theInCallControlsWork() {
        Host.sipSwitch.answer("200");
        CallLandingActivity call = call("200");
        assertTrue(connected(call));

        // Two presses leave UdpAudio.isMute false and then true.
        call.onCallmute(null);
        assertFalse(UdpAudio.isMute);
        call.onCallmute(null);
        assertTrue(UdpAudio.isMute);

        AudioManager audioManager = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        call.onCallLoud(null);
        // The speaker may switch on after queued work runs, so the test waits up to two seconds
        // before asserting.
        Host.idleUntil(audioManager::isSpeakerphoneOn, 2000);
        assertTrue(audioManager.isSpeakerphoneOn());

        // With no headset connected, the Bluetooth button only shows a toast.
        call.onBluetooth(null);
        assertEquals("Bluetooth Headset Not Connected", ShadowToast.getTextOfLatestToast());

        call.onKeyPad(null);
        assertEquals(View.VISIBLE, call.findViewById(R.id.Num_layout).getVisibility());
        call.numberOnClick(call.findViewById(R.id.num_five));
        call.numberOnClick(call.findViewById(R.id.num_hash));
        assertEquals("5#", Host.text(call, R.id.dailedNumber));
        // each digit goes into the call as an INFO
        assertTrue(Host.idleUntil(() -> requests("INFO") >= 2, 5000));
        String infos = String.join("", Host.sipSwitch.requests());
        assertTrue(infos.indexOf("Signal=5") > 0 && infos.indexOf("Signal=5") < infos.indexOf("Signal=#"));
        call.onHideKeyPad(null);
        assertEquals(View.INVISIBLE, call.findViewById(R.id.Num_layout).getVisibility());

        call.onSettingsPad(null);
        // Ticking the mic booster box in the settings dialog stores the preference and sets the
        // static flag on SettingsActivity.
        CheckBox micBooster = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_MicBooster);
        micBooster.performClick();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(call);
        assertTrue(preferences.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false));
        assertTrue(SettingsActivity.enable_mic_vol_boost);
        call.onCallEnd(null);
    }

    @Test
    public void aRefusedCallShowsItsReasonAndCloses() {
        // Numbers map to refusals: a 486 "Busy Here" shows as a toast, while a 503 "Limit Exceed"
        // on 522 and a 524 "Old Build" each show a fixed alert message.
        Host.sipSwitch.refuse("486", 486, "Busy Here").refuse("522", 503, "Limit Exceed").refuse("524", 524, "Old Build");
        final CallLandingActivity busy = call("486");
        assertTrue(Host.idleUntil(busy::isDestroyed, 10000));
        assertEquals("Busy Here", ShadowToast.getTextOfLatestToast());

        final CallLandingActivity limited = call("522");
        assertTrue(Host.idleUntil(limited::isDestroyed, 10000));
        assertEquals(" Call Limit Exceeds , pls try after sometimes !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        final CallLandingActivity outdated = call("524");
        assertTrue(Host.idleUntil(outdated::isDestroyed, 10000));
        assertEquals(" Update Dialer , New Version Available !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aServerResetFetchesTheSettingsAndRegistersAgain() {
        // After a "Server Reset" refusal, the app fetches the operator settings again, making a
        // second OPCODE request after sign-in's, and registers again.
        Host.sipSwitch.refuse("521", 503, "Server Reset");
        final CallLandingActivity call = call("521");
        // The count is taken first so that only REGISTER requests made after the refusal are
        // counted.
        final int registers = requests("REGISTER");
        assertTrue(Host.idleUntil(() -> requests("OPCODE") == 2 && requests("REGISTER") > registers, 10000));
        assertTrue(Host.idleUntil(call::isDestroyed, 5000));
    }

    @Test
    public void aNetworkChangeRegistersAgainInsteadOfCalling() {
        Host.sipSwitch.answer("200");
        main = signedIn();
        final int registers = requests("REGISTER");
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Changing the SIM operator after sign-in makes the call screen register again instead of
        // sending an INVITE.
        shadowOf(telephony).setSimOperator("42402");
        CallLandingActivity call = call("200");
        assertEquals("ReRegistering...", Host.text(call, R.id.call_status));
        assertTrue(Host.idleUntil(() -> requests("REGISTER") > registers, 10000));
        assertEquals(0, requests("INVITE"));
        assertTrue(Host.idleUntil(call::isDestroyed, 5000));
    }

    @Test
    public void theNotificationHangsUp() {
        Host.sipSwitch.answer("200");
        CallLandingActivity call = call("200");
        assertTrue(connected(call));
        // Starting NotificationReceiverActivity ends the live call: a BYE goes out, the call
        // screen closes and "Call Ended" is toasted.
        Host.start(NotificationReceiverActivity.class, new Intent());
        assertTrue(Host.idleUntil(() -> requests("BYE") == 1, 5000));
        assertTrue(Host.idleUntil(call::isDestroyed, 5000));
        assertTrue(ShadowToast.showedToast("Call Ended"));
    }
}
