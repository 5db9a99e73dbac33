/*
 * Handles a tap on the call notification: it removes the notification by the tag and id kept in
 * CallLandingActivity, hangs up through the shared SIP service and shows a toast. It then finishes
 * the call screen if one is open and starts MainActivity when an instance of it exists, else
 * StartActivity.
 */
package com.obviza.app.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;
import com.obviza.app.ui.generic.SettingsActivity;

public class NotificationReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger log = LoggerFactory.getLogger(NotificationReceiverActivity.class);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CallLandingActivity.mNotificationTag, CallLandingActivity.mNotificationId);

        try
        {
        	// A failing hang-up is only logged; the screen still closes and navigation still runs.
        	SettingsActivity.mainISipService.hangUp();
        	Toast.makeText(getApplicationContext(), "Call Ended", Toast.LENGTH_SHORT).show();
        }
        catch(Exception ex)
        {
            log.e(ex);
        }

        if (CallLandingActivity.callLandingActivity != null) {
            CallLandingActivity.callLandingActivity.finish();
        }

        Intent callAct = null;
        // The static instance reference decides where to go: the main screen if it exists, the
        // start screen otherwise.
        if (MainActivity.mainActivity != null) {
            callAct = new Intent(this, MainActivity.class);
        }
        else {
            callAct = new Intent(this, StartActivity.class);
        }
        startActivity(callAct);
        super.onCreate(savedInstanceState);
    }
}
