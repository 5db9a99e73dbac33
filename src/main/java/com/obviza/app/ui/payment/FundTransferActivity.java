/*
 * Collects a receiver number and an amount, checks both on the UI thread, then posts a transfer
 * request in the background and shows the server's reply as a toast. transactAcc runs the checks
 * and, once they pass, shows a spinner and starts MyAsyncTask. The task builds a form from the
 * fields and the credentials stored in the "user_acc_pref" preferences, posts it through
 * OkHttp_Connection and turns the JSON reply into a message. progressDialog is shared by the
 * activity and the task: the task dismisses it when it finishes, and onDestroy dismisses it if the
 * activity goes first.
 */
package com.obviza.app.ui.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obviza.app.R;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.OkHttp_Connection;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FundTransferActivity extends AppCompatActivity {

    EditText receiverAccountField, amountField;
    Button transactButton;
    ProgressDialog progressDialog;
    SharedPreferences userPrefs;

    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

        receiverAccountField = findViewById(R.id.to_acc_no);
        transactButton = findViewById(R.id.transactButton);
        amountField = findViewById(R.id.amt_transact);

        // The background task reads the stored user name and password from these preferences.
        userPrefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);

    }

    @Override
    protected void onDestroy() {
        // progressDialog stays null until a transfer starts, hence the null check before
        // dismissing.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen; returning true marks the event as handled.
        finish();
        return true;
    }

    public void transactAcc(View v) {
        // The checks run in order, and only the first one that fails shows its dialog; the request
        // starts only when all of them pass.
        if (receiverAccountField.getText().toString().equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FundTransferActivity.this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder
                    .setMessage("Please enter Receiver Number !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) { }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else if (amountField.getText().toString().equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FundTransferActivity.this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder.setMessage("Please enter Amount !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (!amountField.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+") || Float.parseFloat(amountField.getText().toString()) < 1) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FundTransferActivity.this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder.setMessage("Please enter amount above 1 USD  !")
                    .setCancelable(false)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            // Not cancelable, so the user cannot dismiss the spinner while the request runs;
            // onPostExecute closes it.
            progressDialog = new ProgressDialog(FundTransferActivity.this);

            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            new FundTransferActivity.MyAsyncTask().execute(receiverAccountField.getText().toString());
        }
    }


    private class MyAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception from the request turns into an empty string, which onPostExecute
                // still shows as a toast.
                return postData(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String msg) {
            // Runs on the UI thread after doInBackground, so dismissing the dialog and showing the
            // toast are done on that thread.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }

        public String postData(String valueIWantToSend) {
            // The receiver number is sent with SettingsActivity.OTP_PREFIX in front of what was
            // typed.
            String toPrefixedNum = SettingsActivity.OTP_PREFIX + receiverAccountField.getText().toString();
            String amtToSend = amountField.getText().toString();
            String url = SettingsActivity.API + "subscriber/transferamount";
            String resp_str;
            OkHttp_Connection okHttpConnection = new OkHttp_Connection();

            // Both subscriberId and userId take PREF_USER_NAME; if the preferences are missing,
            // each credential field is sent as an empty string.
            FormBody requestBody = new FormBody.Builder()
                    .add("subscriberId", userPrefs.getString("PREF_USER_NAME", ""))
                    .add("subscriberPwd", userPrefs.getString("PREF_USER_PASSWORD", ""))
                    .add("to", toPrefixedNum)
                    .add("userId", userPrefs.getString("PREF_USER_NAME", ""))
                    .add("amount", amtToSend).build();

            resp_str = okHttpConnection.getresponsefromformbody(url, requestBody);

            try {
                JSONObject resp_json = new JSONObject(resp_str);

                // getInt and getString throw JSONException when a key is missing, which falls
                // through to the failure text below.
                int statusCode = resp_json.getInt("code");
                // Both branches return the server's "message", so success and failure are shown
                // the same way.
                if (statusCode == 200) {
                    return resp_json.getString("message");
                } else {
                    return resp_json.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only when the reply is not JSON or lacks "code" or "message".
            return "Transaction Failed!";
        }
    }

}
