/*
 * Holds app-wide state in mutable static fields that every screen in the process shares; the
 * activity itself only calls super.onCreate. ClickActions writes callingNumber and fromContacts
 * here and reads callingNumber to decide whether to open the call landing screen. A value set by
 * one screen is seen by the next reader, and it lasts until something overwrites it.
 */
package com.obviza.app.ui.generic;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import com.app.cellbry.ISipServiceInterface;
import com.obviza.app.ui.Fragment.CallHistoryFragment;

public class SettingsActivity extends Activity {
    public static final String app_name = "obviza.dialer";
    public static boolean registrationError = false;
    public static String registrationErrorReason = "";
    public static ISipServiceInterface mainISipService;
    /**
     * Number chosen for the next call. The empty string means none has been picked, and landCall
     * then starts nothing.
     */
    public static String callingNumber = "";
    /**
     * Set to true by both ClickActions contact-selection paths; the call-history path does not
     * touch it.
     */
    public static boolean fromContacts = false;
    public static boolean callLandingScreen = false;
    public static boolean enable_spk_vol_boost = false;
    public static boolean enable_mic_vol_boost = false;
    public static double spk_volume_boost = 1.0;
    public static double volume_boost = 1.0;
    public static String API = "http://203.0.113.16:8080/OLIN/rest/v1/";
    public static boolean enableLogger = true;
    public static int loginusing = 0;
    public static CallHistoryFragment callogFragment;

    /**
     * Three entries, each in host:port form.
     */
    public static String[] FetchIps = {
            "203.0.113.4:3001","203.0.113.182:3007",
            "203.0.113.115:3009"
    };

    public static String ACTIONBAR_COLOR = "actionbar_color";
    public static String UserAgent = "Dialer-android";
    public static AudioManager am;
    public static String SPK_VOLUME = "spk_volume";
    public static String MIC_VOLUME = "mic_volume";
    public static String Enable_spk_Vol_Booster = "ena_spk_booster";
    public static String Enable_mic_Vol_Booster = "ena_vol_booster";
    public static final String weburllink = "http://www.dialer.example/";
    public static String OPCODE_VALUE = "op_val_";
    public static String OPCODE_WITH_PREFIX = "3105073";
    public static String OTP_PREFIX = "";
    public static View dialpadFragment;
    public static int volumControlStream;

    /**
     * Three values, one for each of the dial pad, call history and contacts pages.
     */
    public static enum PAGES { DIALPAD, CALLHISTORY, CONTACTS };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
    }
}
