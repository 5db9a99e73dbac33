/*
 * Takes a coupon number, sends it with the stored credentials as a recharge request in the
 * background, and shows the server's reply as a toast. rechargepin refuses an empty field and
 * otherwise shows a spinner and starts MyAsyncTask. The task strips spaces from the coupon, posts
 * the form through OkHttp_Connection and returns the JSON "message". progressDialog is shared: the
 * task dismisses it on completion, and onDestroy dismisses it if the activity is destroyed first.
 */
package com.obviza.app.ui.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obviza.app.R;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.OkHttp_Connection;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherPaymentActivity extends AppCompatActivity {
    EditText couponPinField;
    ProgressDialog progressDialog;
    SharedPreferences userPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voucher_payment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

        couponPinField = findViewById(R.id.rechargepin);

        // The task reads the user name and password from these preferences.
        userPrefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
    }

    @Override
    protected void onDestroy() {
        // Null until a recharge starts, so it is only dismissed when it exists.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void rechargepin(View v) {
        // Only a fully empty field is refused here; a field of spaces passes and is sent as an
        // empty pin after stripping.
        if (couponPinField.getText().toString().equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VoucherPaymentActivity.this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder.setMessage("Please enter Coupon Number !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            progressDialog = new ProgressDialog(VoucherPaymentActivity.this);
            // Not cancelable, so the spinner stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("Loading");
            progressDialog.show();
            new VoucherPaymentActivity.MyAsyncTask().execute(couponPinField.getText().toString());
        }
    }


    private class MyAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception that escapes postData becomes an empty toast.
                return postData(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String msg) {
            // onPostExecute runs on the UI thread, where the dialog and toast are handled.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }

        public String postData(String valueIWantToSend) {

            // Spaces are removed before sending, e.g. "1234 5678" is sent as "12345678".
            String strCouponNo = couponPinField.getText().toString().replace(" ","");

            try {
                String url = SettingsActivity.API + "subscriber/rechargepin";
                String resp_str;
                OkHttp_Connection okHttpConnection = new OkHttp_Connection();
                FormBody requestBody = new FormBody.Builder()
                        .add("subscriberId", userPrefs.getString("PREF_USER_NAME", ""))
                        .add("subscriberPwd", userPrefs.getString("PREF_USER_PASSWORD", ""))
                        .add("pin",strCouponNo).build();

                resp_str = okHttpConnection.getresponsefromformbody(url, requestBody);

                try {
                    JSONObject resp_json = new JSONObject(resp_str);

                    int statusCode = resp_json.getInt("code");

                    // Both branches return the server's "message", whatever the code.
                    if (statusCode == 200) {
                        return resp_json.getString("message");
                    } else if(statusCode != 200) {
                        return resp_json.getString("message");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // any request failure falls through to the failure message
            }
            return "Recharge Failed!";
        }
    }
}
