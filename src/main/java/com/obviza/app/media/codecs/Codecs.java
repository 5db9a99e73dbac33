package com.obviza.app.media.codecs;

import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;

/**
 * The codecs a call can use, in the order they are offered. G729's coding is done by RtpPlayer;
 * GSM (a native library) is left out.
 */
public class Codecs {

    private static final Codec[] CODECS = {new Ulaw(), new Alaw(), new G729()};

    /** A chosen codec with its payload number. */
    public static class Map {
        public int number;
        public Codec codec;

        public Map(int number, Codec codec) {
            this.number = number;
            this.codec = codec;
        }
    }

    public static int[] getCodecs() {
        int[] payloads = new int[CODECS.length];
        for (int i = 0; i < CODECS.length; i++)
            payloads[i] = CODECS[i].number();
        return payloads;
    }

    /** The codec for an RTP payload number, or null when there is none. */
    public static Codec get(int payload) {
        for (Codec codec : CODECS)
            if (codec.number() == payload)
                return codec;
        return null;
    }

    /** The first payload of the audio media line that a codec here handles, or null. */
    public static Map getCodec(SessionDescriptor sdp) {
        MediaDescriptor audio = sdp.getMediaDescriptor("audio");
        if (audio == null)
            return null;
        for (String format : audio.getMedia().getFormatList()) {
            try {
                int payload = Integer.parseInt(format.trim());
                Codec codec = get(payload);
                if (codec != null)
                    return new Map(payload, codec);
            } catch (NumberFormatException e) {
                // not an RTP payload number
            }
        }
        return null;
    }
}
