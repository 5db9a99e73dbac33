/*
 * Switches the device audio route for a call and puts it back afterwards. setAudioMode saves the
 * current mode into the static previousMode and picks the in-call mode, and restoreAudioState
 * turns the speaker off, restores that mode and stops Bluetooth SCO. The toggles flip local flags
 * and pass them to AudioManager or the static Bluetooth helper, which needs Bluetooth.init to have
 * run first.
 */
package com.obviza.app.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;
import com.obviza.app.media.tcp.SSlAudio;
import com.obviza.app.utils.ZeoAppContext;

public class AudioControl {

	Logger logger = LoggerFactory.getLogger(SSlAudio.class);
	boolean speakerOn = false;
	AudioManager audioManager = null;
	/**
	 * Static, so it is shared by every instance: a later setAudioMode on any instance overwrites
	 * the mode that another instance will restore. Before any setAudioMode it is 0.
	 */
	static int previousMode;
	boolean bluetoothOn = false;

	public AudioControl(AudioManager audioManager) {
		this.audioManager = audioManager;

	}

	public void restoreAudioState() {
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(previousMode);

		// SCO is stopped whenever A2DP or SCO is on, even if this instance never started it.
		// Failures are ignored so that the speaker and mode reset above still stands.
		if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
			try {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			} catch (Exception e) {
			}

		}

		try {
			// Only stops the SCO link that this instance switched on through toggleBluetooth.
			if (Bluetooth.isAvailable() && Bluetooth.isSupported() && bluetoothOn)
				Bluetooth.enable(false);

		} catch (Exception e) {
			logger.e(e);
		}

	}

	public void setAudioMode() {
		previousMode = audioManager.getMode();
		// Records the real speaker state so the first toggleSpeakerMode flips from it rather than
		// from false.
		speakerOn = audioManager.isSpeakerphoneOn();

		if (isSONY())
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		else
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

	}

	public void toggleBluetooth() {

		try {
			logger.e("Bluetooth status isAvailable:" + Bluetooth.isAvailable());
			logger.e("Bluetooth status isSupported:" + Bluetooth.isSupported());

			if (!Bluetooth.isAvailable() || !Bluetooth.isSupported()) {
				return;
			}

			// The flag tracks what this instance asked for, not the actual SCO state.
			if (bluetoothOn == false) {
				bluetoothOn = true;
				Bluetooth.enable(true);
			} else {
				bluetoothOn = false;
				Bluetooth.enable(false);
			}
		} catch (Exception e) {
			logger.e(e);
		}

	}

	public void toggleSpeakerMode() {

		speakerOn = speakerOn ? false : true;
		audioManager.setSpeakerphoneOn(speakerOn);

	}

	public static boolean isLenova() {
		try {
			if (Build.MANUFACTURER.toLowerCase().indexOf("lenovo") != -1)
				return true;
		} catch (Exception e) {
		}
		return false;

	}

	public static boolean isSONY() {
		try {
			if (Build.MANUFACTURER.toLowerCase().indexOf("sony") != -1)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isSamsung() {
		try {
			if (Build.MANUFACTURER.toLowerCase().indexOf("samsung") != -1)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	public static String checkNetworkStatus(Context context) {
		final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi-Fi wins when both are up, and "connecting" already counts as connected. A device
		// without a mobile radio has no mobile network info.
		if (wifi.isConnectedOrConnecting()) {
			return ZeoAppContext.CONNECTED_TO_WIFI;

		} else if (mobile != null && mobile.isConnectedOrConnecting()) {
			return ZeoAppContext.CONNECTED_TO_DATA;

		} else {
			// This is a plain literal rather than a ZeoAppContext constant, so callers must
			// compare against this exact string.
			return "noNetwork";

		}

	}

}
