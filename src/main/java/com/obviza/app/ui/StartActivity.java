package com.obviza.app.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.app.cellbry.ISipServiceInterface;
import com.obviza.app.R;
import com.obviza.app.service.SipService;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.Helper;
import com.obviza.app.utils.ZeoAppContext;

import java.util.Random;

import org.json.JSONObject;

/**
 * Sign in: keeps the user name, password and operator code, fetches the operator's settings
 * through the SIP service (over HTTP when the fetch gets no answer) and opens MainActivity.
 */
public class StartActivity extends AppCompatActivity {

    EditText userNameField, passwordField, opcodeField;
    SharedPreferences accPref;
    ProgressDialog progressDialog;
    ISipServiceInterface sipService;
    String opcode;

    private final ServiceConnection sipConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sipService = ISipServiceInterface.Stub.asInterface(service);
            try {
                String fetchIp = SettingsActivity.FetchIps[new Random().nextInt(SettingsActivity.FetchIps.length)];
                sipService.fetchOpcode(fetchIp, opcode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sipService = null;
        }
    };

    private final BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra(ZeoAppContext.SIG_STATUS, -1)) {
                case ZeoAppContext.SIG_FETCH_SUCCESS:
                    try {
                        Helper.saveFetchResponse(StartActivity.this, intent.getStringExtra(ZeoAppContext.UDP_RESPONSE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    openMain();
                    break;
                case ZeoAppContext.SIG_FETCH_FAIL:
                    dismissProgress();
                    Helper.LimitExceeds(StartActivity.this, "Invalid Opcode !");
                    break;
                case ZeoAppContext.SIG_FETCH_TIMEOUT:
                    fetchOverHttp();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accPref = getSharedPreferences(ZeoAppContext.USER_ACC_PREF, MODE_PRIVATE);
        if (accPref.getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false)) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_start);
        userNameField = findViewById(R.id.userName);
        passwordField = findViewById(R.id.userPassword);
        opcodeField = findViewById(R.id.opCode);
        findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        registerReceiver(startReceiver, new IntentFilter(ZeoAppContext.START_RECEIVER));
    }

    void signIn() {
        String userName = userNameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        opcode = opcodeField.getText().toString().trim();
        if (userName.equals("") || password.equals("") || opcode.equals("")) {
            Toast.makeText(this, "Please enter user name, password and operator code !", Toast.LENGTH_SHORT).show();
            return;
        }
        accPref.edit().putString(ZeoAppContext.PREF_USER_NAME, userName)
                .putString(ZeoAppContext.PREF_USER_PASSWORD, password)
                .putString(ZeoAppContext.PREF_OPCODE, opcode).commit();

        progressDialog = ProgressDialog.show(this, null, "Please wait loading...");
        Intent service = new Intent(this, SipService.class);
        startService(service);
        if (sipService == null) {
            bindService(service, sipConnection, Context.BIND_AUTO_CREATE);
        } else {
            sipConnection.onServiceConnected(null, sipService.asBinder());
        }
    }

    /**
     * The fall-back when the SIP fetch gets no answer: the operator's settings over HTTP.
     */
    void fetchOverHttp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message = "Service Unavailable !.";
                String res = Helper.getOpCode_apps(opcode);
                try {
                    if (!"null".equals(res)) {
                        JSONObject jsonObject = new JSONObject(res);
                        message = "Invalid Opcode !";
                        if (jsonObject.getString("code").equals("200")) {
                            Helper.saveOpcodeData(accPref.edit(), jsonObject.getJSONObject("data"));
                            message = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String failure = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            openMain();
                        } else {
                            dismissProgress();
                            Helper.LimitExceeds(StartActivity.this, failure);
                        }
                    }
                });
            }
        }).start();
    }

    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    void openMain() {
        dismissProgress();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(startReceiver);
            unbindService(sipConnection);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
