package com.obviza.app.media.codecs;

/**
 * An audio codec as the call media uses it: 16-bit PCM samples in, payload bytes out, and back.
 */
public interface Codec {

    void init();

    void close();

    /** Decodes size payload bytes into samples; returns the samples written. */
    int decode(byte[] encoded, short[] samples, int size);

    /** Encodes size samples from samples[offset]; returns the bytes written. */
    int encode(short[] samples, int offset, byte[] encoded, int size);

    /** RTP payload type. */
    int number();

    /** Name in the SDP rtpmap line. */
    String userName();

    int samp_rate();
}
