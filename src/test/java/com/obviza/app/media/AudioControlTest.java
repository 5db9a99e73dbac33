package com.obviza.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AudioControlTest {

    private final AudioManager audioManager =
            (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void callModeIsSetAndTheSavedModeAndSpeakerComeBack() {
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);
        AudioControl control = new AudioControl(audioManager);

        control.setAudioMode();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        control.toggleSpeakerMode(); // from the saved state: speaker was on
        assertFalse(audioManager.isSpeakerphoneOn());
        control.toggleSpeakerMode();
        assertTrue(audioManager.isSpeakerphoneOn());

        control.restoreAudioState();
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void sonyDevicesGetInCallMode() {
        ShadowBuild.setManufacturer("Sony Mobile");
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        AudioControl control = new AudioControl(audioManager);
        control.setAudioMode();
        assertEquals(AudioManager.MODE_IN_CALL, audioManager.getMode());
        control.restoreAudioState();
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
    }
}
