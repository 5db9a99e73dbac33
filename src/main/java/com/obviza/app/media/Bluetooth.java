/*
 * Static helper over the default Bluetooth adapter and the audio service. init fills both fields
 * once and every other method reads them, so init must run first. enable starts or stops the
 * Bluetooth SCO audio link, and isAvailable and isSupported are the checks AudioControl makes
 * before toggling it.
 */
package com.obviza.app.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import java.util.Iterator;
import java.util.Set;

import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;

public class Bluetooth {

	static BluetoothAdapter adapter;
	static AudioManager audioManager;
	static Logger logger = LoggerFactory.getLogger(Bluetooth.class);

	public static void init(Context context) {
		logger.v("Bluetooth init");
		// Once an adapter is found, later calls do nothing, so the Context passed first decides
		// which AudioManager is used.
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			logger.v("Bluetooth init success");
		}
	}

	public static void enable(boolean enable) {
		logger.v("Bluetooth toggle " + enable + "   " + audioManager);

		if (enable)
			audioManager.startBluetoothSco();
		else
			audioManager.stopBluetoothSco();

	}

	public static boolean isAvailable() { // checks for presence of bluetooth
											// device.
		if (!adapter.isEnabled())
			return false;

		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		// Returns at the first bonded device whose class advertises the audio service or is a
		// hands-free, car audio or wearable headset device. Devices with no class are skipped.
		for (Iterator<BluetoothDevice> i = pairedDevices.iterator(); i.hasNext(); ) {
			BluetoothDevice device = i.next();
			BluetoothClass bluetoothClass = device.getBluetoothClass();
			if (bluetoothClass != null) {
				if (bluetoothClass.hasService(BluetoothClass.Service.AUDIO)
						|| (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
						|| (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
						|| (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {

					return true;
				}
			}
		}

		return false;
	}

	public static boolean isSupported() { // checks for presence of bluetooth
											// device
											// support on current version.
		logger.v("Bluetooth isSupported " + audioManager);

		if (audioManager.isBluetoothScoAvailableOffCall())
			return true;
		return false;
	}

}
