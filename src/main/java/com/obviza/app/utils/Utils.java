/*
 * Holds static network and audio helpers that share no state. One finds the device's first
 * non-loopback IPv4 or IPv6 address, one picks a random port in an inclusive range, and one checks
 * whether the microphone can be opened and put into recording. The mic check creates its own
 * AudioRecord and releases it before returning.
 */
package com.obviza.app.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Utils {

    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // The family is told apart by text form: IPv6 text always contains ':' and
                        // dotted IPv4 never does.
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // Example: "fe80::1%wlan0" gives delim 7, so the result is
                                // "FE80::1".
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // exceptions fall back to the loopback address
        // Also returned when no non-loopback address of the requested family is found.
        return "127.0.0.1";
    }

    public static int getRandomPortNumber(int min, int max){
         // Inclusive at both ends: with min 5000 and max 5010 the span is 11, Math.random()*11
         // truncates to 0..10, giving 5000..5010.
         return min + (int) (Math.random() * ((max - min) + 1));
    }

    public static boolean validateMicAvailability(){
        Boolean available = true;
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_DEFAULT, 44100);
        try{
            // a mic held elsewhere leaves the recorder uninitialized: startRecording would throw
            if(recorder.getState() != AudioRecord.STATE_INITIALIZED ) {
                return false;
            }
            // A recorder that is not stopped before the probe counts as unavailable, but the probe
            // still runs so the recorder is stopped and released.
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED ) {
                available = false;
            }
            recorder.startRecording();
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING ){
                recorder.stop();
                available = false;
            }
            recorder.stop();
        } finally{
            // Runs on every path, including the early false return and any exception, so the
            // native recorder is always freed.
            recorder.release();
        }
        return available;
    }
}
