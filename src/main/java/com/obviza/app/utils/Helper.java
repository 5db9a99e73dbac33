/*
 * Gathers the app's shared glue code: small wrappers over system services and the contacts
 * provider, the dialogs the screens show, and the steps that fetch, store and apply the server's
 * account and network settings. The settings path starts with getOpCode_apps or a fetch answer.
 * saveOpcodeData or saveFetchResponse then write hosts, mode strings and OMS numbers into the
 * account prefs. omsSetup and register read those prefs back and hand them to
 * SettingsActivity.mainISipService. The registration methods share static state with other classes
 * through MainActivity.mContext, SettingsActivity and ZeoAppContext, so they need the activity
 * context set and the SIP service bound before they run.
 */
package com.obviza.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.obviza.app.R;
import com.obviza.app.media.AudioControl;
import com.obviza.app.media.Stun;
import com.obviza.app.ui.MainActivity;
import com.obviza.app.ui.generic.SettingsActivity;

import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the screens, the SIP service and the media classes.
 */
public class Helper {

    /**
     * An IPv4 address with an optional port, such as "203.0.113.4:3001".
     */
    public static final Pattern validateIpAddress = Pattern.compile(
            "^((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(:[0-9]{1,5})?$");

    /**
     * Built on the first wifiLock() call and kept for the process. It is not reference counted, so
     * a single release frees it however many times it was acquired.
     */
    static WifiManager.WifiLock wifiLock;

    // The local SIP port of the balance requests, in 4000-4999.
    public static int getRandomPortNumber() {
        return Utils.getRandomPortNumber(4000, 4999);
    }

    // A STUN binding request with no payload, sent to open the media path.
    public static byte[] getStun() {
        return Stun.getStun(new byte[0]);
    }

    /**
     * omsSetup and register compare this result with ZeoAppContext.CONNECTED_TO_WIFI and
     * CONNECTED_TO_DATA to pick the settings and host for the current network.
     */
    public static String checkNetworkStatus(Context context) {
        return AudioControl.checkNetworkStatus(context);
    }

    // The SIM's operator code (MCC and MNC), "" without a SIM.
    public static String simOperatorNo(Context context) {
        // On a phone without a SIM or a telephony service, getSystemService or getSimOperator can
        // give nothing useful, and register relies on this value to pick its host.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    // The contact's name for a number, or "Unknown" when no contact has it.
    public static String getContactName(Context context, String number) {
        String name = "Unknown";
        // Uri.encode keeps characters such as '+' or '#' in the number as one path segment of the
        // phone lookup URI, so the provider matches the whole number.
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // The query can return a null cursor when the provider is unavailable, and the name then
        // stays "Unknown".
        if (cursor != null) {
            // When several contacts share the number, only the first row's name is used.
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    // Keeps wifi up while the screen is off during a call.
    public static void wifiLock(Context context) {
        if (wifiLock == null) {
            // Taken from the application context, so the cached lock holds no reference to the
            // calling activity.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SipService");
            wifiLock.setReferenceCounted(false);
        }
        // Each call acquires the lock again, including when it already exists; without reference
        // counting, repeated acquires do not stack.
        wifiLock.acquire();
    }

    /**
     * Asks each host of ZeoAppContext.appspotUrls in turn for the operator's settings and returns
     * the first answer, or "null" when none answers.
     */
    public static String getOpCode_apps(String operator_str) {
        // Hosts are tried in list order and the loop stops at the first successful answer. With an
        // empty list the method returns "null" at once.
        for (String host : ZeoAppContext.appspotUrls) {
            try {
                Request request = new Request.Builder().url("http://" + host + "/opcode?code=" + Uri.encode(operator_str)).build();
                // The try-with-resources closes the response, but only after string() has read the
                // whole body.
                try (Response response = OkHttp_Connection.client.newCall(request).execute()) {
                    // A non-2xx status is not thrown; it falls through to the next host just like
                    // an exception does.
                    if (response.isSuccessful()) {
                        return response.body().string();
                    }
                }
            } catch (Exception e) {
                // try the next host
            }
        }
        // The result is the text "null", not a null reference, so callers must compare strings.
        return "null";
    }

    public static void LimitExceeds(Activity activity, String message) {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle("Info").setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    // Offers the download page of a newer dialer.
    public static void updatedialer(final Activity activity, String message) {
        new AlertDialog.Builder(activity).setTitle("Info").setMessage(message)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the stored web link in whatever app handles ACTION_VIEW. "Later"
                        // only dismisses the dialog.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsActivity.weburllink)));
                    }
                })
                .setNegativeButton("Later", null).show();
    }

    /**
     * Hands the stored OMS settings of the current network, wifi or data, to the SIP service. The
     * media and SIP code drop the last four characters of mparam before comparing it with the
     * ZeoAppContext.NETWORK_MODE_* strings and send its last three as setid, so the mode string
     * gets ":" and its set number (its second field) as a tail.
     */
    public static void omsSetup() throws RemoteException {
        SharedPreferences pref = MainActivity.mContext.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, 0);
        // The network check must report exactly CONNECTED_TO_WIFI for the wifi mode to be used;
        // any other status, including no network, takes the data mode.
        String mode = ZeoAppContext.CONNECTED_TO_WIFI.equals(checkNetworkStatus(MainActivity.mContext))
                ? pref.getString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM)
                : pref.getString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
        // The stored mode needs at least one ':' for split(":")[1] to exist. For example, mode
        // "udp:101" becomes "udp:101:101". The receivers drop the last four characters to get
        // "udp:101" back and take "101" as setid. The other arguments fall back to the defaults
        // shown when their prefs were never written.
        SettingsActivity.mainISipService.loadSettings(mode + ":" + mode.split(":")[1],
                pref.getString(ZeoAppContext.PREF_PTIME_FROM_OMS, "11"),
                pref.getInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, 10),
                pref.getInt(ZeoAppContext.PREF_OMS_TCP_SOCk_INCREMENT, 5),
                pref.getInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, 100),
                pref.getBoolean(ZeoAppContext.PREF_SPLIT_AUDIO, false),
                pref.getBoolean(ZeoAppContext.isSTUN, false),
                pref.getBoolean(ZeoAppContext.isVAD, false),
                pref.getInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, 60),
                pref.getInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, 50));
    }

    /**
     * Registers with the stored account through the outbound host of the current network.
     */
    public static void register(Context context) {
        try {
            String ouboundHost;
            String sipHost;
            String username, password, code;
            String network_code = "REG_WIFI";

            // init and checkActiveCall run on the service before anything is read, so a live call
            // is checked before the account registers again.
            SettingsActivity.mainISipService.init();
            SettingsActivity.mainISipService.checkActiveCall();

            SharedPreferences accPref = context.getSharedPreferences(
                    "user_acc_pref", 0);

            // The defaults apply only when no fetch or opcode answer has stored the account yet.
            username = accPref.getString("PREF_USER_NAME", "testacc");
            password = accPref.getString("PREF_USER_PASSWORD", "password@1");
            code = accPref.getString("PREF_OPCODE", "31050971");
            ouboundHost = accPref.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
            sipHost = accPref.getString("PREF_SIP_HOST", "203.0.113.11");

            // OPCODE_VALUE is set before omsSetup, so the settings load already sees the current
            // opcode.
            SettingsActivity.OPCODE_VALUE = code;
            Helper.omsSetup();

            String newSim_code = Helper.simOperatorNo(MainActivity.mContext);
            String networkStatus = Helper.checkNetworkStatus(MainActivity.mContext);
            ZeoAppContext.TEMP_NEWCODE = newSim_code;

            // On mobile data with a SIM other than the two ETHISLATDATA codes, the data host is
            // used instead of the outbound host. If no data host was ever stored, it falls back to
            // the outbound host.
            if (networkStatus.equals(ZeoAppContext.CONNECTED_TO_DATA)
                    && !newSim_code.equals(ZeoAppContext.ETHISLATDATA) && !newSim_code.equals(ZeoAppContext.ETHISLATDATAA)) {
                ouboundHost = accPref.getString("PREF_DUDATA_HOST", null);
                if (ouboundHost == null) {
                    ouboundHost = accPref.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                }
                network_code = "mobileData";
            } else if (!networkStatus.equals("wifi")
                    && (newSim_code.equals(ZeoAppContext.ETHISLATDATA) || newSim_code.equals(ZeoAppContext.ETHISLATDATAA))) {
                network_code = "mobileData";
            }
            // REGISTER_FROM is set before the register call.
            ZeoAppContext.REGISTER_FROM = network_code;

            SettingsActivity.mainISipService.register(username, password, code,
                    ouboundHost, sipHost, "1");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the values of a fetch answer (the udpresponse of a 3000 broadcast) in the account
     * prefs.
     */
    public static void saveFetchResponse(Context context, String udpResponse) throws JSONException {
        String omsSettings = null;
        JSONObject omsJsonObj = new JSONObject();
        // Each of the seven getString calls throws JSONException when its key is missing, before
        // anything is written. A partial answer therefore leaves the prefs untouched.
        JSONObject jsonObject = new JSONObject(udpResponse);
        String outboundHost = jsonObject.getString("outBound").trim();
        String sipHost = jsonObject.getString("sip").trim();
        String header = jsonObject.getString("header").trim();
        String footer = jsonObject.getString("footer").trim();
        String balanceUrl = jsonObject.getString("balance").trim();
        String dataOutboundHost = jsonObject.getString("outdu").trim();
        String balSetup = jsonObject.getString("balSetup").trim();

        /**
         * OMS SIP Settings
         */
        if (jsonObject.has("omsSettings")) {
            // omsSettings holds JSON as text, so it is parsed a second time. Without it,
            // omsJsonObj stays empty: both mode strings get their defaults and the other OMS prefs
            // keep their earlier values.
            omsSettings = jsonObject.getString("omsSettings").trim();
            omsJsonObj = new JSONObject(omsSettings);
        }
        SharedPreferences accPref = context.getSharedPreferences(
                "user_acc_pref", 0);
        android.content.SharedPreferences.Editor editor = accPref
                .edit();
        editor.putString("PREF_OUTBOUND_HOST", outboundHost);
        editor.putString("PREF_BALANCE_URL", balanceUrl);
        editor.putString("PREF_OMS_BALANCE_SETUP",
                balSetup);
        editor.putString("PREF_SIP_HOST", sipHost);
        editor.putString("PREF_HEADER_DATA", header);
        editor.putString("PREF_FOOTER_DATA", footer);
        editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true);
        editor.putString("PREF_DUDATA_HOST", dataOutboundHost);
        // This first commit saves the hosts on their own. If a later Integer.parseInt throws
        // NumberFormatException, an unchecked error, the hosts stay saved but none of the OMS
        // values below are written.
        editor.commit();


        // A key present with a JSON null counts as missing and falls back to the default mode
        // string.
        if (omsJsonObj.has("wifi")
                && !omsJsonObj.isNull("wifi")) {
            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, omsJsonObj.getString("wifi"));
        } else {
            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM);
        }

        if (omsJsonObj.has("data") && !omsJsonObj.isNull("data")) {
            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, omsJsonObj.getString("data"));
        } else {
            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
        }

        if (omsJsonObj.has("values") && !omsJsonObj.isNull("values")) {
            // Only the first two fields are kept, and at least two are needed. For example,
            // "20,30,40" is stored as "20,30", which omsSetup later sends as a string.
            String pTime[] = omsJsonObj.getString("values").split(",");
            editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS,
                    pTime[0] + "," + pTime[1]);
        }

        if (omsJsonObj.has("tcpptime") && !omsJsonObj.isNull("tcpptime")) {
            String ptTCP[] = omsJsonObj.getString("tcpptime").split(",");
            // Only the first field is stored, as an int: "20,40" stores 20.
            editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(ptTCP[0]));
        }

        if (omsJsonObj.has("tcpSockInc") && !omsJsonObj.isNull("tcpSockInc")) {
            String tcpSockInc = omsJsonObj.getString("tcpSockInc");
            editor.putInt(ZeoAppContext.PREF_OMS_TCP_SOCk_INCREMENT, Integer.parseInt(tcpSockInc));
        }

        if (omsJsonObj.has("isstun") && !omsJsonObj.isNull("isstun")) {
            String STUN = omsJsonObj.getString("isstun");
            // Only the exact text "true" stores true; any other text, such as "1" or "True",
            // stores false.
            if(STUN.equals("true")) editor.putBoolean(ZeoAppContext.isSTUN, true);
            else editor.putBoolean(ZeoAppContext.isSTUN, false);
        }

        if (omsJsonObj.has("udpPortCount") && !omsJsonObj.isNull("udpPortCount")) {
            String udpPortCount = omsJsonObj.getString("udpPortCount");
            // These counts must be plain integer text, because Integer.parseInt does not accept
            // decimals or blanks.
            editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(udpPortCount));
        }

        if (omsJsonObj.has("spPortCount") && !omsJsonObj.isNull("spPortCount")) {
            String spUDP = omsJsonObj.getString("spPortCount");
            editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(spUDP));
        }

        if (omsJsonObj.has("isvad") && !omsJsonObj.isNull("isvad")) {
            String VAD = omsJsonObj.getString("isvad");
            if(VAD.equals("true")) editor.putBoolean(ZeoAppContext.isVAD, true);
            else editor.putBoolean(ZeoAppContext.isVAD, false);
        }


        if (omsJsonObj.has("tcpPortCount") && !omsJsonObj.isNull("tcpPortCount")) {
            String tcpPortCount = omsJsonObj.getString("tcpPortCount");
            editor.putInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, Integer.parseInt(tcpPortCount));
        }

        // The editor stays usable after the first commit. This second commit writes the mode
        // strings and OMS numbers.
        editor.commit();
    }

    /**
     * Stores the "data" object of the operator settings that getOpCode_apps returned.
     */
    public static void saveOpcodeData(SharedPreferences.Editor editor, JSONObject object) throws JSONException {

        // The text "null" becomes a real null here. Passing null to putString removes the key from
        // the prefs.
        String footer = object.getString("f").trim()
                .equals("null") ? null : object.getString("f")
                .trim();
        String outboundhost = object.getString("ouI").trim();
        String balurl = object.getString("b").trim();
        // All of f, ouI, b, p, ouP, h, i and ptimeString are required; a missing one throws
        // JSONException. The editor belongs to the caller, so puts made before a throw stay
        // pending in it.
        String simport = object.getString("p").trim();
        String outportstr = object.getString("ouP").trim();
        String header = object.getString("h").trim()
                .equals("null") ? null : object.getString("h")
                .trim();

        // storing balance setup in pref.
        String balancesetup = "na";
        // Without "bal", or with a JSON null there, the balance setup is stored as "na".
        if (object.has("bal") && !object.isNull("bal")) {
            balancesetup = object.getString("bal");
        }
        editor.putString("PREF_OMS_BALANCE_SETUP",
                balancesetup);


        String simhost = object.getString("i").trim();
        String ptimestring = object.getString("ptimeString").trim();

        // ptimeString is JSON text nested inside the object, parsed on its own. The keys below
        // mirror the omsSettings handling in saveFetchResponse.
        JSONObject njsonObject = new JSONObject(ptimestring);

        String MWifi = ZeoAppContext.NETWORK_MODE_WIFI_MPARAM;
        if (njsonObject.has("wifi") && !njsonObject.isNull("wifi")) {
            MWifi = njsonObject.getString("wifi");
        }
        editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, MWifi);

        String MData = ZeoAppContext.NETWORK_MODE_DATA_MPARAM;
        if (njsonObject.has("data") && !njsonObject.isNull("data")) {
            MData = njsonObject.getString("data");
        }
        editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, MData);


        if (njsonObject.has("values") && !njsonObject.isNull("values")) {
            String pt[] = njsonObject.getString("values").split(",");
            // At least two comma fields are needed, and only the first two are kept.
            editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, pt[0] + "," + pt[1]);
        }


        if (njsonObject.has("tcpptime") && !njsonObject.isNull("tcpptime")) {
            String ptTCP[] = njsonObject.getString("tcpptime").split(",");
            editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(ptTCP[0]));
        }

        if (njsonObject.has("tcpSockInc") && !njsonObject.isNull("tcpSockInc")) {
            String tcpSockInc = njsonObject.getString("tcpSockInc");
            editor.putInt(ZeoAppContext.PREF_OMS_TCP_SOCk_INCREMENT, Integer.parseInt(tcpSockInc));
        }

        if (njsonObject.has("isstun") && !njsonObject.isNull("isstun")) {
            String STUN = njsonObject.getString("isstun");
            if(STUN.equals("true")) editor.putBoolean(ZeoAppContext.isSTUN, true);
            else editor.putBoolean(ZeoAppContext.isSTUN, false);
        }

        if (njsonObject.has("udpPortCount") && !njsonObject.isNull("udpPortCount")) {
            String udpPortCount = njsonObject.getString("udpPortCount");
            editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(udpPortCount));
        }

        if (njsonObject.has("spPortCount") && !njsonObject.isNull("spPortCount")) {
            String spUDP = njsonObject.getString("spPortCount");
            editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(spUDP));
        }

        if (njsonObject.has("isvad") && !njsonObject.isNull("isvad")) {
            String VAD = njsonObject.getString("isvad");
            if(VAD.equals("true")) editor.putBoolean(ZeoAppContext.isVAD, true);
            else editor.putBoolean(ZeoAppContext.isVAD, false);
        }

        if (njsonObject.has("tcpPortCount") && !njsonObject.isNull("tcpPortCount")) {
            String tcpPortCount = njsonObject.getString("tcpPortCount");
            editor.putInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, Integer.parseInt(tcpPortCount));
        }

        String dataoutboundhost = object.has("outreg") ? object.getString("outreg").trim()
                : outboundhost + ":" + outportstr;
        editor.putString("PREF_DUDATA_HOST", dataoutboundhost);

        String outboundHost = outboundhost + ":" + outportstr;
        editor.putString("PREF_OUTBOUND_HOST",
                outboundHost);
        editor.putString("PREF_BALANCE_URL", balurl);
        // The SIP host is stored as "i:p", in the same host:port form as the outbound host.
        editor.putString("PREF_SIP_HOST", simhost
                + ":" + simport);
        editor.putString("PREF_HEADER_DATA", header);
        editor.putString("PREF_FOOTER_DATA", footer);
        editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true);
        // The commit writes every put made through this editor, including any the caller queued
        // before this call.
        editor.commit();
    }

    public static int getActionBarHeaderColor() {
        // This reads resources through MainActivity.mContext, so it needs that context set first.
        return MainActivity.mContext.getResources().getColor(R.color.actionbar_color);
    }

    // A round picture with the name's first letter, for contacts without a photo.
    public static Bitmap getContactLetter(Context context, String name) {
        // 48 dp is converted to pixels for the screen; at density 2.0 the bitmap is 96 by 96.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.actionbar_color));
        // The circle's radius is half the side, so it touches all four edges of the square bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // A blank name shows "?". Otherwise the first character after trimming is shown in upper
        // case.
        String letter = name.trim().isEmpty() ? "?" : name.trim().substring(0, 1).toUpperCase();
        // The ascent is negative, so subtracting half of descent plus ascent moves the baseline
        // down to centre the glyph. For example, size 96 with ascent -36 and descent 10 puts the
        // baseline at 48 + 13 = 61.
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
