/*
 * Shows the saved account details: the username and password read from the user_acc_pref
 * preferences, and the balance held in ZeoAppContext. Up navigation closes the screen.
 */
package com.obviza.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.obviza.app.R;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.ZeoAppContext;

public class myaccount extends AppCompatActivity
{
    final Context context = this;

    SharedPreferences userAccountPrefs;
    String username ;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int actionBarHeaderColor = getResources().getColor(R.color.actionbar_color);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarHeaderColor));
        TextView pin = findViewById(R.id.pin);
        TextView password = findViewById(R.id.password);
        final TextView balance = findViewById(R.id.balance);

        userAccountPrefs = getSharedPreferences("user_acc_pref",MODE_PRIVATE);

        // The empty default keeps username non-null for the replace below.
        username = userAccountPrefs.getString("PREF_USER_NAME","");
        // String.replace removes every occurrence of OTP_PREFIX, not just a leading one.
        username = username.replace(SettingsActivity.OTP_PREFIX,"");


        // Any exception skips the text views that follow it, which then keep their layout text.
        try
        {
            pin.setText("Username : "+username);
            password.setText("Password : " + userAccountPrefs.getString("PREF_USER_PASSWORD",""));
            // The balance is read once here, so later changes to local_balance are not shown until
            // the screen is opened again.
            balance.setText("Balance     : "+ZeoAppContext.local_balance);
        } catch (Exception e) {
        }

    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Finishing returns to whichever screen opened this one.
        finish();
        return true;
    }
}
