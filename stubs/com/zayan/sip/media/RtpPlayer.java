package com.zayan.sip.media;

import android.content.Context;

import com.obviza.app.media.codecs.Codec;
import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.media.codecs.G711;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the native RtpPlayer library (a JNI .so no registry serves), with only the static
 * calls the media classes make. Each handle keeps the codec it was opened with, and encode and
 * decode go through that codec of the project's Codecs. It ciphers nothing (the RTP key, the
 * cipher flag and VAD are ignored) and has no G.729: payload 18 gets a plain stand-in coder at
 * G.729's rate, 10 bytes for 80 samples, which is NOT G.729: each byte is the G.711 u-law of the
 * mean of 8 samples, and decoding repeats each of them 8 times.
 */
public class RtpPlayer {

    private static final int G729 = 18, G729_SAMPLES_PER_BYTE = 8;

    private static final Map<Integer, Codec> handles = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);

    public static void prepare(Context context, short[] rtpKey) {
    }

    /** Returns a handle for the codec, or 0 when Codecs has no such codec. */
    public static int open(short codec, short format, byte cipher, byte vad, int port, int x, String ip) {
        Codec c = Codecs.get(codec);
        if (c == null)
            return 0;
        int handle = nextHandle.getAndIncrement();
        handles.put(handle, c);
        return handle;
    }

    /** Encodes size samples from samples[offset] into out; returns the bytes written. */
    public static int encode(int handle, short[] samples, int offset, byte[] out, int size, int size2, int x) {
        Codec c = handles.get(handle);
        if (c == null || size <= 0)
            return 0;
        if (c.number() == G729) {
            int n = Math.min(Math.min(size, samples.length - offset) / G729_SAMPLES_PER_BYTE, out.length);
            short[] means = new short[n];
            for (int i = 0; i < n; i++) {
                int sum = 0;
                for (int j = 0; j < G729_SAMPLES_PER_BYTE; j++)
                    sum += samples[offset + i * G729_SAMPLES_PER_BYTE + j];
                means[i] = (short) (sum / G729_SAMPLES_PER_BYTE);
            }
            G711.linear2ulaw(means, 0, out, n);
            return n;
        }
        return c.encode(samples, offset, out, Math.min(size, Math.min(samples.length - offset, out.length)));
    }

    /** Decodes the length in the low 16 bits of codecAndLength; returns the samples written. */
    public static int decode(int handle, byte[] in, short[] out, int codecAndLength) {
        Codec c = handles.get(handle);
        int length = Math.min(codecAndLength & 0xFFFF, Math.min(in.length, out.length));
        if (c == null || length <= 0)
            return 0;
        if (c.number() == G729) {
            int n = Math.min(length, out.length / G729_SAMPLES_PER_BYTE);
            short[] means = new short[n];
            G711.ulaw2linear(in, means, n);
            for (int i = 0; i < n * G729_SAMPLES_PER_BYTE; i++)
                out[i] = means[i / G729_SAMPLES_PER_BYTE];
            return n * G729_SAMPLES_PER_BYTE;
        }
        return c.decode(in, out, length);
    }

    public static void close(int handle) {
        handles.remove(handle);
    }
}
