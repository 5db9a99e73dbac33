package com.obviza.app.media;

import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.service.DataObject;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Call media for transport tests: keeps what the transports hand to decodeMedia. */
public class RecordingAudio extends GenericAudio {

    public final BlockingQueue<byte[]> decoded = new LinkedBlockingQueue<>();

    public RecordingAudio() {
        super(RuntimeEnvironment.getApplication(), "127.0.0.1", 4000, 4002, new Codecs.Map(8, Codecs.get(8)));
    }

    /** Sets what GenericAudio reads from DataObject; mode is the mparam without its 4-char tail. */
    public static RecordingAudio withMode(String mode) {
        DataObject data = DataObject.getDataObjectInstance();
        data.setMparam(mode + ":001");
        data.setSplitAudio(false);
        data.setPtime("20");
        return new RecordingAudio();
    }

    @Override
    public synchronized void decodeMedia(byte[] buffer, int length) {
        decoded.add(Arrays.copyOf(buffer, length));
    }

    /** The next decoded chunk; fails when none comes within 5 s. */
    public byte[] next() throws InterruptedException {
        byte[] chunk = decoded.poll(5, TimeUnit.SECONDS);
        if (chunk == null)
            throw new AssertionError("nothing was decoded");
        return chunk;
    }

    @Override
    public void startStream() {
    }

    @Override
    public void stopStream() {
    }
}
