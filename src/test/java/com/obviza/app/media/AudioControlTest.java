/*
 * Checks, under Robolectric, that AudioControl switches the audio mode for a call and restores the
 * earlier mode afterwards. It also checks that Sony devices get a different call mode, that the
 * network check reports no network when no radio is up, and that a microphone held elsewhere is
 * reported as unavailable.
 */
package com.obviza.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.obviza.app.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AudioControlTest {

    /**
     * The shadowed system AudioManager, whose mode and speaker state the assertions read back.
     */
    private final AudioManager audioManager =
            (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void callModeIsSetAndTheSavedModeAndSpeakerComeBack() {
        // These are set before AudioControl is built, so this is the state it saves.
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);
        AudioControl control = new AudioControl(audioManager);

        control.setAudioMode();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        // The first toggle starts from the saved speaker state, on, so it turns the speaker off;
        // the second turns it back on.
        control.toggleSpeakerMode(); // from the saved state: speaker was on
        assertFalse(audioManager.isSpeakerphoneOn());
        control.toggleSpeakerMode();
        assertTrue(audioManager.isSpeakerphoneOn());

        // Restoring brings back the ringtone mode and leaves the speaker off, even though the last
        // toggle had turned it on.
        control.restoreAudioState();
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void sonyDevicesGetInCallMode() {
        // A manufacturer name starting with "Sony" makes setAudioMode choose MODE_IN_CALL instead
        // of MODE_IN_COMMUNICATION.
        ShadowBuild.setManufacturer("Sony Mobile");
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        AudioControl control = new AudioControl(audioManager);
        control.setAudioMode();
        assertEquals(AudioManager.MODE_IN_CALL, audioManager.getMode());
        control.restoreAudioState();
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
    }

    @Test
    public void withoutAMobileRadioAndWithWifiDownThereIsNoNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // Removing the mobile network info, with wifi not connected in the test environment, makes
        // the check return "noNetwork".
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("noNetwork", AudioControl.checkNetworkStatus(context));
    }

    /** The microphone held by another app: no recorder gets initialized. */
    @Implements(AudioRecord.class)
    public static class HeldMicrophone {
        /**
         * This signature must match AudioRecord's native setup for Robolectric to apply the
         * shadow. Returning ERROR leaves every recorder uninitialized.
         */
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] rate, int mask, int index, int format,
                                   int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = HeldMicrophone.class)
    public void aMicrophoneHeldElsewhereIsNotAvailable() {
        // With every recorder failing to initialize, the availability check reports false.
        assertFalse(Utils.validateMicAvailability());
    }
}
