package com.obviza.app.media.codecs;

/**
 * G.711 A-law and u-law (ITU-T G.711) between 16-bit linear samples and 8-bit codes. Decoding
 * goes through 256-entry tables built when the class loads; encoding is computed per sample.
 */
public class G711 {

    private static final int[] A_SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    private static final int[] U_SEG_END = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
    private static final int BIAS = 0x84, CLIP = 8159;

    private static final short[] A2L = new short[256], U2L = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            A2L[i] = (short) alaw2linear(i);
            U2L[i] = (short) ulaw2linear(i);
        }
    }

    /** The tables are ready once the class is loaded: nothing is left to set up. */
    public static void init() {
    }

    public static void alaw2linear(byte[] alaw, short[] linear, int size) {
        for (int i = 0; i < size; i++)
            linear[i] = A2L[alaw[i] & 0xFF];
    }

    public static void ulaw2linear(byte[] ulaw, short[] linear, int size) {
        for (int i = 0; i < size; i++)
            linear[i] = U2L[ulaw[i] & 0xFF];
    }

    public static void linear2alaw(short[] linear, int offset, byte[] alaw, int size) {
        for (int i = 0; i < size; i++)
            alaw[i] = (byte) linear2alaw(linear[offset + i]);
    }

    public static void linear2ulaw(short[] linear, int offset, byte[] ulaw, int size) {
        for (int i = 0; i < size; i++)
            ulaw[i] = (byte) linear2ulaw(linear[offset + i]);
    }

    private static int segment(int value, int[] ends) {
        for (int seg = 0; seg < ends.length; seg++)
            if (value <= ends[seg])
                return seg;
        return ends.length;
    }

    private static int linear2alaw(int pcm) {
        int mask;
        pcm >>= 3;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = segment(pcm, A_SEG_END);
        if (seg >= 8)
            return 0x7F ^ mask;
        int aval = seg << 4;
        aval |= seg < 2 ? (pcm >> 1) & 0xF : (pcm >> seg) & 0xF;
        return aval ^ mask;
    }

    private static int alaw2linear(int aval) {
        aval ^= 0x55;
        int t = (aval & 0xF) << 4;
        int seg = (aval & 0x70) >> 4;
        if (seg == 0)
            t += 8;
        else
            t = (t + 0x108) << (seg - 1);
        return (aval & 0x80) != 0 ? t : -t;
    }

    private static int linear2ulaw(int pcm) {
        int mask;
        pcm >>= 2;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        if (pcm > CLIP)
            pcm = CLIP;
        pcm += BIAS >> 2;
        int seg = segment(pcm, U_SEG_END);
        if (seg >= 8)
            return 0x7F ^ mask;
        return ((seg << 4) | ((pcm >> (seg + 1)) & 0xF)) ^ mask;
    }

    private static int ulaw2linear(int uval) {
        uval = ~uval;
        int t = (((uval & 0xF) << 3) + BIAS) << ((uval & 0x70) >> 4);
        return (uval & 0x80) != 0 ? BIAS - t : t - BIAS;
    }
}
