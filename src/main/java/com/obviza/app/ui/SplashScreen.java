/*
 * Shows the logo layout, ignores Back, and after two seconds starts StartActivity and closes
 * itself.
 */
package com.obviza.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.obviza.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

	private void finishscreen() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the splash is shown
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_startlogo);

		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's background thread, not the UI thread.
				Intent mySuperIntent = new Intent(SplashScreen.this, StartActivity.class);
				startActivity(mySuperIntent);
				finishscreen();
				// Cancelling after the single run ends the Timer's thread.
				timer.cancel();
			}
		};
		// The delay is 2000 milliseconds.
		timer.schedule(task, 2000);
	}
}
