/*
 * In-call screen for a VoIP call placed through the remote SIP service held in
 * SettingsActivity.mainISipService. onCreate takes the number staged in
 * SettingsActivity.callingNumber, registers a signalling receiver and holds a wake lock, then
 * either places the call or re-registers when the current network or SIM code differs from the
 * registration values in ZeoAppContext. Signalling broadcasts drive the status text, the call
 * timer, server resets and opcode fetches, and those flows end by calling Register and finishing
 * the activity. Button handlers toggle mute, speaker, Bluetooth SCO, the DTMF keypad and a volume
 * booster dialog, sharing state with other screens through the static callLandingActivity
 * reference and SettingsActivity statics. onDestroy releases resources, records the call in the
 * local call log and refreshes the balance.
 */
package com.obviza.app.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obviza.app.R;
import com.obviza.app.db.CallLogHelper;
import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;
import com.obviza.app.ui.Fragment.CallHistoryFragment;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.Helper;
import com.obviza.app.utils.ProximityServiceHelper;
import com.obviza.app.utils.ZeoAppContext;
import com.obviza.app.utils.keyguard.CallProximityManager;
import com.obviza.app.utils.KeyguardWrapper;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a SensorEventListener that holds or releases the wake lock from proximity readings, and
 * as a CallProximityManager.ProximityDirector whose shouldActivateProximity always answers false.
 */
public class CallLandingActivity extends AppCompatActivity
implements SensorEventListener, CallProximityManager.ProximityDirector {

    Logger logger = LoggerFactory.getLogger(CallLandingActivity.class);

    /**
     * Static handle to the running screen, assigned first thing in onCreate; inner runnables, the
     * signalling receiver and the opcode flows reach the activity's fields through it, and
     * checkAndRedirect and onNewIntent read a null value as no in-call screen existing.
     */
    public static CallLandingActivity callLandingActivity;
    /**
     * These four flags mirror the audio and keypad state so that the toggle handlers know which
     * way to switch and endCall can undo speaker, mute and SCO before hanging up.
     */
    boolean speakerOn = false;
    boolean muted = false;
    boolean bluetoothScoOn = false;
    boolean keypadVisible = false;
    TextView callerName;
    TextView callerNumber;
    ImageView contactImage;
    /**
     * DialNumber is consumed from SettingsActivity.callingNumber in onCreate and DialName is
     * filled by the contact lookup in startCall; onDestroy writes a call log entry only when both
     * are non-empty.
     */
    public String DialNumber = "",DialName ="";
    Chronometer callTimer;
    TableLayout keypadLayout;
    EditText dialedNumber;
    /**
     * Plays local DTMF feedback on STREAM_DTMF at volume 100; created in onCreate and released in
     * onDestroy.
     */
    ToneGenerator toneGenerator = null;
    private KeyguardWrapper keyguardManager;
    CallLogHelper callLogHelper;
    BluetoothAdapter bluetoothAdapter;
    ProgressDialog progressDialog;
    Dialog volumeDialog = null;
    /**
     * Caret position in dialedNumber, read and then advanced by displayKey.
     */
    int cursorPosition;
    public static String ptimeString;

    /**
     * The result equals the fromNotification intent extra whether or not an instance is recorded,
     * because both return paths give back fromNoti; if reading the intent throws, the result is
     * false.
     */
    private boolean checkAndRedirect() {
        boolean fromNoti = false;
        try {
            fromNoti = getIntent().getBooleanExtra("fromNotification", false);
            if (fromNoti && callLandingActivity == null) {
                return fromNoti;
            }
        } catch (Exception e) {
        }
        return fromNoti;
    }

    private void closeNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // Cancelling needs both the tag and the id to match the ones the notification was
            // posted with.
            notificationManager.cancel(mNotificationTag, mNotificationId);
        } catch (Exception e) {

        }
    }

    /**
     * proximity
     **/
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Created in onCreate with SCREEN_BRIGHT and FULL wake flags; onSensorChanged acquires and
     * releases it, and onDestroy releases it if still held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Static, so it holds whichever context onCreate last used; onSettingsPad reads the booster
     * state and volume levels from it.
     */
    static SharedPreferences preferences;
    CallProximityManager proximityManager = null;
    int wakeLockFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK;
    /**
     * Tag and id pair that identifies the in-call notification for closeNotification.
     */
    public static int mNotificationId = 1;
    public static String mNotificationTag = "InCallNotification";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incall);

        // Assigned before any other setup because the receiver, runnables and helpers below
        // dereference callLandingActivity.
        callLandingActivity = this;
        // The staged number is taken once and cleared, so a later launch cannot reuse it; an empty
        // string here skips the contact lookup in startCall.
        DialNumber = SettingsActivity.callingNumber;
        SettingsActivity.callingNumber = "";

        //Register receiver
        registerReceiver(inCallActivityReceiver, new IntentFilter("com.obviza.dialer.incallreceiver"));

        // Publishes this activity's volume control stream to SettingsActivity for use by other
        // screens.
        SettingsActivity.volumControlStream = getVolumeControlStream();

        preferences = PreferenceManager.getDefaultSharedPreferences(callLandingActivity);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.isEnabled();
        }
        // Marks the in-call screen as showing; endCall and onDestroy set it back to false.
        SettingsActivity.callLandingScreen = true;
        callLogHelper = new CallLogHelper(callLandingActivity);

        contactImage = this.findViewById(R.id.contact_image);
        callerName = this.findViewById(R.id.caller_name);
        callerNumber = this.findViewById(R.id.caller_number);

        callTimer = this.findViewById(R.id.call_Timer);

        callerNumber.setText(DialNumber);

        keypadLayout = this.findViewById(R.id.Num_layout);
        dialedNumber = this.findViewById(R.id.dailedNumber);
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
        keyguardManager = KeyguardWrapper.getKeyguardManager(callLandingActivity);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        this.wakeLock = pm.newWakeLock(wakeLockFlags, "SipService");
        // With reference counting off, one release drops the lock however many times acquire ran,
        // so the repeated acquire below changes nothing and the isHeld checks elsewhere stay
        // accurate.
        this.wakeLock.setReferenceCounted(false);
        this.wakeLock.acquire();

        this.wakeLock.acquire();

        // On a registration error the reason is toasted and finish is requested; finish does not
        // return from onCreate, which is why the call branch below is guarded by the negated
        // condition.
        if (SettingsActivity.registrationError) {
            Toast.makeText(callLandingActivity, SettingsActivity.registrationErrorReason, Toast.LENGTH_SHORT).show();
            callLandingActivity.finish();
        }

        if (!SettingsActivity.registrationError) {
            String code = null;
            String newSIMcode = null;
            try {
                // The network code and SIM operator number are compared below with the values
                // recorded at registration; if either helper throws, the variable stays null.
                code = Helper.checkNetworkStatus(MainActivity.mContext);
                newSIMcode = Helper.simOperatorNo(MainActivity.mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The call is placed only when the SIM matches TEMP_NEWCODE and the network still fits
            // REGISTER_FROM. Example: REGISTER_FROM "wifi" with code "wifi" calls at once;
            // REGISTER_FROM "mobileData" with code "wifi" fails both tests and goes to
            // re-registration.
            if (ZeoAppContext.TEMP_NEWCODE.equals(newSIMcode)) {
                if (code.equals(ZeoAppContext.REGISTER_FROM)) {
                    startCall();
                }
                else if(code.equals("wifi") && !"mobileData".equals(ZeoAppContext.REGISTER_FROM)){
                    // Registered over mobile data, now on wifi: no need to re-register
                    startCall();
                }
                else {
                    // network changed since registration: re-register
                    setStatusMsg("ReRegistering...");
                    // networkChange re-registers in the background and then finishes this screen,
                    // so the user has to place the call again.
                    networkChange("Network Change Identified ...Call Again");
                }
            }  else {
                // network changed since registration: re-register
                setStatusMsg("ReRegistering...");
                networkChange("Network Change Identified ...Call Again");
            }

        }

    }

    /**
     * The literal string "false" and an empty number both skip the contact name and photo lookup,
     * but makeCall is still issued with DialNumber; the proximity service starts before the call
     * goes out.
     */
    private void startCall(){
        if (!DialNumber.equals("false") && DialNumber.length() > 0) {
            DialName = Helper.getContactName(getApplicationContext(), DialNumber);
            callerName.setText(DialName);
            setDisplayPhoto(DialNumber);
        }
        ProximityServiceHelper.startService(callLandingActivity.getApplicationContext());
        makeCall(DialNumber);
    }

    // Displaying when network change on CallLanding
     public void networkChange(String message) {
        // The dialog is built on the calling thread; the worker thread runs Register, waits two
        // seconds so the message stays visible, then dismisses it and finishes the activity. Any
        // exception is only printed, leaving the dialog open.
        final ProgressDialog dialog = new ProgressDialog(callLandingActivity);
        dialog.setMessage(message);
        dialog.show();
        Thread thread = new Thread() {
            public void run() {
                try {
                    Register();
                    Thread.sleep(2000);
                    dialog.dismiss();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    // Loads the contact photo of the given number into the caller image
    public void setDisplayPhoto(final String PhoneNumber){
        // Runs on the UI thread because it sets the ImageView. It looks the number up through
        // PhoneLookup's filter URI with the number URL-encoded, reads PHOTO_URI from the first
        // match only, and decodes that image; with no match or an empty URI the existing image
        // stays.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContentResolver cResolver = null;
                String photoUri = null;
                try {
                    cResolver = getApplicationContext().getContentResolver();
                    Cursor phoneCursor =cResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneNumber)),
                            new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
                    if (phoneCursor.moveToFirst()) {
                        photoUri = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                    }
                    phoneCursor.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    if (photoUri != null && !photoUri.equals("")) {
                        Bitmap dp = MediaStore.Images.Media.getBitmap(cResolver, Uri.parse(photoUri));
                        contactImage.setImageBitmap(dp);
                    }
                } catch (Exception e){
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Only when the new intent comes from the notification and no in-call instance is
            // recorded does it open StartActivity; otherwise the intent is just passed on to the
            // superclass.
            if (intent.getBooleanExtra("fromNotification", false)&& callLandingActivity == null) {
                startActivity(new Intent(CallLandingActivity.this,StartActivity.class));
            }
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {

        try {
            // Unlock and sensor unregistration share one try block, so an exception from unlock
            // also skips the unregister call.
            keyguardManager.unlock();
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
        // Checked first because onSensorChanged may already have released the lock.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        toneGenerator.release();
        try {
            // Wrapped because unregisterReceiver throws IllegalArgumentException when the receiver
            // is not registered.
            unregisterReceiver(inCallActivityReceiver);
        } catch (Exception e) {
        }

        // inserting call details into internal call history
        try {
            if ((!DialName.equals("")) && (!DialNumber.equals(""))) {
                // The logged number is whatever the caller-number view displays, and the duration
                // is the chronometer's text, such as "02:15", or its initial text if the call
                // never connected.
                String callNumber = callLandingActivity.callerNumber.getText().toString();
                callLogHelper.insertCallLog(callNumber, DialName, 1, callTimer.getText().toString());
                // the master row counts the calls to the number, the child rows keep its last five
                int noOfTimes = callLogHelper.checkNoOfTimesCalled(callNumber);
                if (noOfTimes == -1) {
                    callLogHelper.insertCallLogMaster(callNumber, DialName, 1);
                } else {
                    callLogHelper.updateCallLogMaster(callNumber, DialName, noOfTimes + 1);
                }
                callLogHelper.insertCallLogChild(callNumber, callTimer.getText().toString());
                callLogHelper.deleteExcessContacts(callNumber);
            }
        } catch (Exception e) {

        }

        SettingsActivity.callLandingScreen = false;
        // FETCH Balance.
        try {
            String userName = "";
            // A non-empty balanceFromSipREG leads to Register; an empty one asks
            // MainActivity.getBalance with an empty user name.
            if( !"".equals(MainActivity.balanceFromSipREG)) {
                Register();
            }
            else {
                MainActivity.getBalance(userName);
            }

            // Refresh Call log On CallHistoryFragment
            CallHistoryFragment callHistoryFragment = new CallHistoryFragment();
            // reloadCalllog is invoked on a freshly constructed CallHistoryFragment instance;
            // failures anywhere in this block are swallowed so super.onDestroy still runs.
            callHistoryFragment.reloadCalllog();
        } catch (Exception e) {}
        super.onDestroy();
    }

    // Starts the call timer from the current time
    public void startTimer() {

        // Posted to the UI thread so setStatusMsg can call it from any thread; setting the base to
        // the current elapsedRealtime makes the display count up from 00:00.
        callTimer = callLandingActivity.findViewById(R.id.call_Timer);

        callLandingActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    callTimer.setBase(SystemClock.elapsedRealtime());
                    callTimer.start();
                } catch (Exception e) {
                }
            }
        });
    }

    // when call disconnect , close callLandingactivity and come to dialer screen.
    public void endCall() {
        // Order matters: the booster dialog is closed and speaker, mute and SCO are turned off
        // while the call is still up, then hangUp ends the call, stops the proximity service and
        // finishes the screen.
        SettingsActivity.callLandingScreen = false;
        // dismiss the dialog
        if (volumeDialog != null) {
            volumeDialog.dismiss();
        }

        if (speakerOn) {
            speakerOn = false;
            try {
                SettingsActivity.mainISipService.speakerPhone(false);
            } catch (RemoteException e) {
                logger.e(e);
            }
        }
        if (muted) {
            muted = false;
            onUnMute();
        }
        if (bluetoothScoOn) {
            bluetoothScoOn = false;
            SettingsActivity.am.setBluetoothScoOn(false);
            SettingsActivity.am.stopBluetoothSco();
        }
        hangUp();
        callLandingActivity.finish();
    }

    // when Signalling need to update landingScreen
    private void setStatusMsg(String status) {
        // A trimmed status of exactly "Connected" starts the timer, takes the Wi-Fi lock and locks
        // the keyguard; any non-blank status, that one included, is then shown in the status view,
        // while null or blank text leaves the view unchanged.
        if(status != null){
            if(status.trim().equals("Connected")){
                startTimer();
                try {
                    // Enable WifiLock for Incoming call while Screen locked
                    Helper.wifiLock(MainActivity.mContext);
                    keyguardManager.lock();
                }catch (Exception e){
                }
            }
        }
        if(status != null){
            if(!status.trim().equals("")){
                TextView statusSet = callLandingActivity.findViewById(R.id.call_status);
                statusSet.setText(status);
            }
        }
    }

    // Fetches the opcode settings, stores them in the account prefs and re-registers
    public void getAppspotResult(final String operator_str) {
        // The opcode request runs on a background thread; the literal string "null" from
        // getOpCode_apps is treated as no response. Code "200" saves the data object and
        // registers, "500" clears the auto-login preference, and any other code does nothing
        // further.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The editor is created on the worker thread but committed only inside the UI
                // runnables below.
                final SharedPreferences.Editor editor = getSharedPreferences(
                        "user_acc_pref", Context.MODE_PRIVATE)
                        .edit();
                String res = Helper.getOpCode_apps(operator_str);
                if (!"null".equals(res)) {
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        String code = jsonObject.getString("code");
                        if (code.equals("200")) {

                            Helper.saveOpcodeData(editor, jsonObject.getJSONObject("data"));
                            Register();
                            callLandingActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Dismissal and finish happen only when serverreset has
                                    // created a progress dialog; without one the activity stays
                                    // open after registering.
                                    if (callLandingActivity.progressDialog != null) {
                                        callLandingActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callLandingActivity.progressDialog.dismiss();
                                                finish();
                                            }
                                        });
                                    }
                                }
                            });

                        } else if (code.equals("500")) {
                            // show msg unavailable , error or wrong opcode
                            callLandingActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (callLandingActivity.progressDialog != null) {
                                        callLandingActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callLandingActivity.progressDialog.dismiss();
                                                // Auto-login is cleared and the screen finished only
                                                // when a progress dialog exists; the invalid-opcode
                                                // dialog below is shown either way.
                                                editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
                                                editor.commit();
                                                finish();
                                            }
                                        });
                                    }
                                    Helper.LimitExceeds(MainActivity.mainActivity, "Invalid Opcode !");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // no response from the opcode service
                    callLandingActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (callLandingActivity.progressDialog != null) {
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callLandingActivity.progressDialog.dismiss();
                                        editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
                                        editor.commit();
                                        finish();
                                    }
                                });
                            }
                            // Shown on MainActivity rather than here, since this activity may be
                            // finishing.
                            Helper.LimitExceeds(MainActivity.mainActivity, "Service Unavailable !.");
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public void numberOnClick(View view) {
        // At 40 characters taps are ignored completely: no animation, no local tone and no DTMF is
        // sent.
        int maxDialNumberLength = 40;
        if (dialedNumber.getText().toString().length() < maxDialNumberLength) {
            // Alpha 1 to 0 over 100 ms, repeated once in reverse, so the pressed key fades out and
            // back in over about 200 ms.
            Animation animation = new AlphaAnimation(1, 0); // Change alpha from
            // fully visible
            // to invisible
            animation.setDuration(100);
            animation.setInterpolator(new LinearInterpolator()); // do not alter
            // animation
            // rate
            animation.setBackgroundColor(getResources().getColor(
                    android.R.color.white)); // White
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE); // Reverse animation at
            // the end so the
            // button will fade
            // back in
            view.startAnimation(animation);

            // Maps each keypad button id to its character; any other id gets the flash animation
            // only.
            switch (view.getId()) {
                case R.id.num_one:
                    displayKey("1");
                    break;
                case R.id.num_two:
                    displayKey("2");
                    break;
                case R.id.num_three:
                    displayKey("3");
                    break;
                case R.id.num_four:
                    displayKey("4");
                    break;
                case R.id.num_five:
                    displayKey("5");
                    break;
                case R.id.num_six:
                    displayKey("6");
                    break;
                case R.id.num_seven:
                    displayKey("7");
                    break;
                case R.id.num_eight:
                    displayKey("8");
                    break;
                case R.id.num_nine:
                    displayKey("9");
                    break;
                case R.id.num_zero:
                    displayKey("0");
                    break;
                case R.id.num_hash:
                    displayKey("#");
                    break;
                case R.id.num_star:
                    displayKey("*");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plays a local tone, sends the key to the SIP service as DTMF, then inserts it at the caret.
     * Example: text "12" with the caret at 1 and key "5" becomes "152" with the caret moved to 2.
     */
    private void displayKey(String key) {
        String text = dialedNumber.getText().toString();
        cursorPosition = dialedNumber.getSelectionStart();
        if (key.equals("#")) {
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
        } else if (key.equals("*")) {
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
        } else if (!key.equals("+")) {
            // Digits 0 to 9 parse to the same integers as ToneGenerator's TONE_DTMF_0 to
            // TONE_DTMF_9 constants; "+" gets no tone but is still sent below.
            toneGenerator.startTone(Integer.parseInt(key), 100);
        }
        try {
            // The DTMF is sent before the field is updated, so a RemoteException is only logged
            // and the key still appears on screen.
            SettingsActivity.mainISipService.sendDTMF(key);
        } catch (RemoteException e) {
            logger.e(e);
        }
        String newText = text.substring(0, cursorPosition) + key
                + text.substring(cursorPosition, text.getBytes().length);

        cursorPosition++;
        dialedNumber.setText(newText);
        dialedNumber.setSelection(cursorPosition);
    }

    /**
     * Paired with onUnMute; callers keep the muted flag in step with these service calls.
     */
    public void onMute() {
        try {
            SettingsActivity.mainISipService.mute(true);
        } catch (RemoteException e) {
            logger.e(e);
        }
    }

    /**
     * Signalling Receiver
     */
    private final BroadcastReceiver inCallActivityReceiver = new BroadcastReceiver() {
        // Bound in onCreate to the "com.obviza.dialer.incallreceiver" action. Work is posted to
        // the UI thread because it touches views and dialogs. Missing extras default to -1, which
        // matches none of the cases below.
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // "Loading" is shown first and replaced by sig_reason further down whenever
                    // that reason is non-blank.
                    setStatusMsg("Loading");
                    int signall = intent.getIntExtra("sig_status", -1);
                    String strReason = intent.getStringExtra("sig_reason");

                    int signalType = intent.getIntExtra("Signal_type", -1);
                    int callStatus = intent.getIntExtra("SIG_CALL_STATUS", -1);

                    // On a closed call the main screen's status goes back to "Connected" and the
                    // screen finishes, except for a server reset, which keeps the activity alive
                    // to show serverreset's progress dialog.
                    if (callStatus == ZeoAppContext.SIG_CALL_CLOSED) {
                        Toast.makeText(getApplicationContext(), strReason, Toast.LENGTH_SHORT).show();
                        ProximityServiceHelper.stopService(callLandingActivity.getApplicationContext());
                        TextView status = MainActivity.mainActivity.findViewById(R.id.statusTxt);
                        status.setText("Connected");
                        if (signall != ZeoAppContext.SIG_SERVER_RESET) {
                            finish();
                        }
                    }

                    setStatusMsg(strReason);

                    // INVITE signals carry server-side call outcomes: a reset starts a new opcode
                    // fetch, and limit or update signals show dialogs on MainActivity.
                    if (signalType == ZeoAppContext.SIG_TYPE_INVITE) {
                        switch (signall) {
                            case ZeoAppContext.SIG_SERVER_RESET:
                                serverreset();
                                break;
                            case ZeoAppContext.SIG_LIMIT_EXCEED:
                                Helper.LimitExceeds(
                                        MainActivity.mainActivity,
                                        " Call Limit Exceeds , pls try after sometimes !");
                                break;
                            case ZeoAppContext.SIG_UPDTE_DIALER:
                                Helper.updatedialer(MainActivity.mainActivity,
                                        " Update Dialer , New Version Available !");
                                break;
                            default:
                                break;
                        }
                    } else if (signalType == ZeoAppContext.SIG_TYPE_FTECH) {
                        switch (signall) {
                            case ZeoAppContext.SIG_EXPIRED:
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        getAppspotResult(SettingsActivity.OPCODE_WITH_PREFIX);
                                    }
                                });
                                break;

                            case ZeoAppContext.SIG_FETCH_SUCCESS:
                                // Cleared before registering so that a later onCreate does not
                                // take the registration-error path.
                                SettingsActivity.registrationError = false;

                                String udpResponse = intent.getStringExtra("udpresponse");

                                // Without a udpresponse extra nothing is saved or registered, but
                                // the progress dialog is still dismissed and the screen finished.
                                if (udpResponse != null){
                                    try {
                                        Helper.saveFetchResponse(callLandingActivity, udpResponse);
                                        Register();
                                    } catch (Exception e) {
                                    }
                                }
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (callLandingActivity.progressDialog != null) {
                                            callLandingActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callLandingActivity.progressDialog.dismiss();
                                                    finish();
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                            case ZeoAppContext.SIG_FETCH_FAIL:
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (callLandingActivity.progressDialog != null) {
                                            callLandingActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callLandingActivity.progressDialog.dismiss();
                                                    finish();
                                                }
                                            });
                                        }
                                        Helper.LimitExceeds(MainActivity.mainActivity, "Invalid Opcode !");
                                    }
                                });
                                break;

                            case ZeoAppContext.SIG_FETCH_TIMEOUT:
                                callLandingActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        getAppspotResult(SettingsActivity.OPCODE_WITH_PREFIX);
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    };
    /**
     * Resets the main screen status and stops the proximity service before asking the service to
     * hang up; on a RemoteException the error is logged and finish is skipped.
     */
    public void hangUp() {
        try {

            TextView status = MainActivity.mainActivity.findViewById(R.id.statusTxt);
            status.setText("Connected");
            ProximityServiceHelper.stopService(callLandingActivity.getApplicationContext());

            SettingsActivity.mainISipService.hangUp();
            finish();

        } catch (RemoteException e) {
            logger.e(e);
        }
    }

    public void Register() {
        // Every re-registration path in this class goes through this helper with the activity as
        // context.
        Helper.register(this);
    }
    public void onBluetooth(View bview) {
        ImageButton bluetoothButton = findViewById(R.id.call_bluetooth);
        // SCO is toggled only when AudioManager already reports A2DP or SCO on; otherwise a toast
        // explains that no headset is connected and the flag stays unchanged.
        if (SettingsActivity.am.isBluetoothA2dpOn() || SettingsActivity.am.isBluetoothScoOn()) {
            try {
                if (!bluetoothScoOn) {
                    SettingsActivity.am.setBluetoothScoOn(true);
                    SettingsActivity.am.startBluetoothSco();
                    bluetoothScoOn = true;
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth_on);
                } else {
                    SettingsActivity.am.setBluetoothScoOn(false);
                    SettingsActivity.am.stopBluetoothSco();
                    bluetoothScoOn = false;
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth);
                }
            } catch (Exception e) {

            }
        } else {
            Toast.makeText(this, "Bluetooth Headset Not Connected", Toast.LENGTH_SHORT).show();
        }

    }

    public void onCallmute(View view) {
        ImageButton mutebtn = findViewById(R.id.call_mute);
        // The flag is flipped before the service call, so a RemoteException inside onMute or
        // onUnMute leaves the icon and the flag out of step with the service.
        if (!muted) {
            muted = true;
            onMute();
            mutebtn.setImageResource(R.drawable.ic_mic_disable);
        } else {
            muted = false;
            onUnMute();
            mutebtn.setImageResource(R.drawable.ic_mic);
        }

    }


    public void onCallLoud(View view) {
        ImageButton speakerbtn = findViewById(R.id.call_loud);
        // ADJUST_SAME with FLAG_SHOW_UI brings up the system volume panel for STREAM_MUSIC without
        // changing the level, before the speaker is toggled.
        SettingsActivity.am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        if (!speakerOn) {
            speakerOn = true;

            try {
                SettingsActivity.mainISipService.speakerPhone(true);
            } catch (RemoteException e) {
                logger.e(e);
            }
            speakerbtn.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerOn = false;

            try {
                SettingsActivity.mainISipService.speakerPhone(false);
            } catch (RemoteException e) {
                logger.e(e);
            }
            speakerbtn.setImageResource(R.drawable.ic_speaker_normal);
        }
    }

    public void onCallEnd(View view) {
        // Same path as a remote disconnect handled through endCall: restore audio state, hang up
        // and finish.
        endCall();
    }

    public void makeCall(String buddy) {
        try {
            SettingsActivity.mainISipService.makeCall(buddy);
        } catch (RemoteException e) {
            logger.e(e);
        }

    }

    public void onUnMute() {
        try {
            SettingsActivity.mainISipService.mute(false);
        } catch (RemoteException e) {
            logger.e(e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading of 0 acquires the wake lock if it is free; any other reading releases it if
        // held.
        if (event.values[0] == 0) {
            if (!this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
            }
        } else {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onProximityTrackingChanged(boolean acquired) {

    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {

        boolean result;

        try {
            // Back and Home return false during an active call, so the superclass never handles
            // them and Back cannot close the screen; if the service call fails, the key falls
            // through to default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && SettingsActivity.mainISipService.isActiveCall()) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_HOME && SettingsActivity.mainISipService.isActiveCall()) {
                return false;
            }

        } catch (RemoteException e) {
            logger.e(e);
        }

        result = super.onKeyDown(keyCode, event);

        return result;
    }

    @Override
    public boolean shouldActivateProximity() {
        // Always false, so CallProximityManager is told not to activate proximity handling for
        // this screen.
        return false;
    }

    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
               if(SettingsActivity.enableLogger){
               }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if(SettingsActivity.enableLogger){
               }
            }
        }
    };

    /**
     * The same receiver is registered twice, once for ACL connect and once for ACL disconnect.
     */
    public void startBluetoothReceiver() {
        IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter1 = new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bReceiver, filter);
        registerReceiver(bReceiver, filter1);
    }

    public void onHideKeyPad(View v) {
        ImageButton keypadButton = findViewById(R.id.call_keypad);
        // Slides the keypad down by its own height over 500 ms and marks it invisible.
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0,
                keypadLayout.getHeight());
        slide.setDuration(500);
        keypadLayout.startAnimation(slide);
        keypadLayout.setVisibility(View.INVISIBLE);

        keypadVisible = false;
        keypadButton.setImageResource(R.drawable.ic_keypad);
    }

    public void onKeyPad(View v) {
        ImageButton keypadButton = findViewById(R.id.call_keypad);
        if (!keypadVisible) {
            // Made visible first so the upward slide from its height back to 0 can be seen; the
            // else branch mirrors onHideKeyPad.
            keypadLayout.setVisibility(View.VISIBLE);
            TranslateAnimation slide = new TranslateAnimation(0, 0,
                    keypadLayout.getHeight(), 0);
            slide.setDuration(500);
            keypadLayout.startAnimation(slide);
            keypadVisible = true;
            keypadButton.setImageResource(R.drawable.ic_keypad_on);
        } else {
            TranslateAnimation slide = new TranslateAnimation(0, 0, 0,
                    keypadLayout.getHeight());
            slide.setDuration(500);
            keypadLayout.startAnimation(slide);
            keypadLayout.setVisibility(View.INVISIBLE);
            keypadVisible = false;
            keypadButton.setImageResource(R.drawable.ic_keypad);
        }

    }

    public void serverreset(){
        // The dialog is stored on the static instance so the FETCH handlers and getAppspotResult
        // can dismiss it; it cannot be cancelled, so the user waits until one of those flows
        // closes it.
        callLandingActivity.progressDialog = new ProgressDialog(this);
        callLandingActivity.progressDialog.setMessage("Please wait loading...");
        callLandingActivity.progressDialog.show();
        callLandingActivity.progressDialog.setCancelable(false);
        try {
            Random rand = new Random();
            // FetchIps must be non-empty, since nextInt(0) throws IllegalArgumentException, which
            // the RemoteException catch does not handle; otherwise one server is picked uniformly
            // at random.
            int fetchRand = rand.nextInt(SettingsActivity.FetchIps.length);
            String currentFetchIp = SettingsActivity.FetchIps[fetchRand];

            SettingsActivity.mainISipService
                    .fetchOpcode(currentFetchIp, SettingsActivity.OPCODE_VALUE);
        } catch (RemoteException e) {
            e.printStackTrace();
        }}

    public void onSettingsPad(View bview) {
        // Kept in a field so endCall can dismiss it when the call ends.
        volumeDialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.volume_booster_dialog, findViewById(R.id.vol_booster_layout));
        //custom dialog
        volumeDialog.setTitle("Volume Booster");
        volumeDialog.setContentView(layout);

        final CheckBox boosterButton = volumeDialog.findViewById(R.id.checkbox_MicBooster);
        final CheckBox spkBoosterButton = volumeDialog.findViewById(R.id.checkbox_SpkBooster);
        final SeekBar seekBar = volumeDialog.findViewById(R.id.seek_volume);
        final SeekBar spkseekBar = volumeDialog.findViewById(R.id.seek_spk_volume);

        // Levels are stored as strings, so they are parsed here and written back with
        // String.valueOf; with nothing stored the default is "100".
        seekBar.setProgress(Integer.parseInt(preferences.getString(SettingsActivity.MIC_VOLUME,"100")));
        spkseekBar.setProgress(Integer.parseInt(preferences.getString(SettingsActivity.SPK_VOLUME,"100")));

        // A seek bar is enabled only when both the in-memory SettingsActivity flag and the stored
        // preference are true.
        if (SettingsActivity.enable_mic_vol_boost && preferences.getBoolean(SettingsActivity.Enable_mic_Vol_Booster,false)){
            seekBar.setEnabled(true);
            boosterButton.setChecked(true);
        }
        else{
            seekBar.setEnabled(false);
            boosterButton.setChecked(false);
        }


        // -- SPK BOOSTER
        if(SettingsActivity.enable_spk_vol_boost && preferences.getBoolean(SettingsActivity.Enable_spk_Vol_Booster,false)){
            spkBoosterButton.setChecked(true);
            spkseekBar.setEnabled(true);
        }
        else{
            spkBoosterButton.setChecked(false);
            spkseekBar.setEnabled(false);
        }


        boosterButton.setOnClickListener(new View.OnClickListener() {
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            SeekBar seekBar = volumeDialog.findViewById(R.id.seek_volume);
            @Override
            public void onClick(View v) {
                // Each checkbox updates the live SettingsActivity flag, enables or disables its
                // seek bar, and persists the choice.
                boolean checked = boosterButton.isChecked() ? true : false;
                SettingsActivity.enable_mic_vol_boost = checked ? true : false;
                seekBar.setEnabled(checked);
                editor.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, checked);
                editor.commit();
                editor.apply();
            }
        });

        spkBoosterButton.setOnClickListener(new View.OnClickListener() {
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            SeekBar seekBar = volumeDialog.findViewById(R.id.seek_spk_volume);
            @Override
            public void onClick(View v) {
                boolean checked = spkBoosterButton.isChecked() ? true : false;
                SettingsActivity.enable_spk_vol_boost = checked ? true : false;
                seekBar.setEnabled(checked);
                editor.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, checked);
                editor.commit();
                editor.apply();
            }
        });


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress maps to a multiplier of 1.0 + progress / 1000 while dragging; for
                // example 100 gives 1.1 and 500 gives 1.5. The level is persisted only when the
                // drag stops.
                SettingsActivity.volume_boost = 1.0 + (double) progress / 1000;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sbar) {
                SettingsActivity.volume_boost = 1.0 + (double) sbar.getProgress() / 1000;

                editor.putString(SettingsActivity.MIC_VOLUME, String.valueOf(sbar.getProgress()));
                editor.commit();
                editor.apply();
            }

        });


        spkseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Same mapping as the microphone bar, applied to spk_volume_boost; for example 250
                // gives 1.25.
                SettingsActivity.spk_volume_boost = 1.0 + (double) progress / 1000;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sbar) {
                SettingsActivity.spk_volume_boost = 1.0 + (double) sbar.getProgress() / 1000;

                editor.putString(SettingsActivity.SPK_VOLUME, String.valueOf(sbar.getProgress()));
                editor.commit();
                editor.apply();
            }

        });

        // Listeners are attached before the dialog is shown, so every change made in it is applied
        // at once.
        volumeDialog.show();
    }
}
