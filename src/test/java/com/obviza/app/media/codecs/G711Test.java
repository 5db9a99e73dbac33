/*
 * Checks the G.711 conversions both ways: fixed code and sample pairs, all 256 codes through
 * decode and encode, and every 16-bit sample against its quantisation step. It also checks the
 * offset argument of the encoders and the Codec objects for payloads 8 and 0.
 */
package com.obviza.app.media.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {

    private static short[] alawDecode(int... codes) {
        short[] out = new short[codes.length];
        G711.alaw2linear(bytes(codes), out, codes.length);
        return out;
    }

    private static short[] ulawDecode(int... codes) {
        short[] out = new short[codes.length];
        G711.ulaw2linear(bytes(codes), out, codes.length);
        return out;
    }

    /**
     * Casts each int so codes above 0x7F can be written unsigned; 0xD5 becomes the byte -43.
     */
    private static byte[] bytes(int... codes) {
        byte[] b = new byte[codes.length];
        for (int i = 0; i < codes.length; i++)
            b[i] = (byte) codes[i];
        return b;
    }

    private static byte[] encode(boolean alaw, short... samples) {
        byte[] out = new byte[samples.length];
        if (alaw)
            G711.linear2alaw(samples, 0, out, samples.length);
        else
            G711.linear2ulaw(samples, 0, out, samples.length);
        return out;
    }

    @Test
    public void knownValues() {
        // A-law: 0xD5/0x55 are the smallest magnitudes, 0xAA/0x2A the largest.
        assertArrayEquals(new short[]{8, -8, 32256, -32256}, alawDecode(0xD5, 0x55, 0xAA, 0x2A));
        // -1 lands on 0x55, the code that decodes to -8, because it falls in the smallest negative
        // step.
        assertArrayEquals(bytes(0xD5, 0x55, 0xAA, 0x2A), encode(true, (short) 0, (short) -1, Short.MAX_VALUE, Short.MIN_VALUE));
        // u-law: 0xFF and 0x7F are the two zeros, 0x80/0x00 the extremes.
        assertArrayEquals(new short[]{0, 0, 32124, -32124}, ulawDecode(0xFF, 0x7F, 0x80, 0x00));
        assertArrayEquals(bytes(0xFF, 0x80, 0x00), encode(false, (short) 0, Short.MAX_VALUE, Short.MIN_VALUE));
        // a mid value of each law
        assertArrayEquals(bytes(0xFA, 0x9A), encode(true, (short) 1000, (short) 4000));
        // 1000 becomes 0xFA and comes back as 1008; 4000 becomes 0x9A and comes back as 4032.
        assertArrayEquals(new short[]{1008, 4032}, alawDecode(0xFA, 0x9A));
        assertArrayEquals(bytes(0xCE, 0xAF), encode(false, (short) 1000, (short) 4000));
        assertArrayEquals(new short[]{988, 4092}, ulawDecode(0xCE, 0xAF));
    }

    @Test
    public void everyCodeSurvivesDecodeAndEncode() {
        for (int code = 0; code < 256; code++) {
            // The mask turns the signed byte back into 0..255 so it compares with code.
            assertEquals(code, encode(true, alawDecode(code))[0] & 0xFF);
            // u-law 0x7F is negative zero, which encodes back as 0xFF
            assertEquals(code == 0x7F ? 0xFF : code, encode(false, ulawDecode(code))[0] & 0xFF);
        }
    }

    @Test
    public void everySampleComesBackWithinItsQuantisationStep() {
        // s is an int, so the bound Short.MAX_VALUE can be reached and the loop ends after 65536
        // values; a short counter would wrap and never stop.
        for (int s = Short.MIN_VALUE; s <= Short.MAX_VALUE; s++) {
            int alaw = alawDecode(encode(true, (short) s)[0])[0];
            int ulaw = ulawDecode(encode(false, (short) s)[0])[0];
            // the same sign, and an error within 1/16 of the magnitude (16 near zero): 4 bits of mantissa
            assertTrue(s + " -> " + alaw, Math.abs(alaw - s) <= Math.max(16, Math.abs(s) / 16) && (long) alaw * s >= 0);
            assertTrue(s + " -> " + ulaw, Math.abs(ulaw - s) <= Math.max(16, Math.abs(s) / 16) && (long) ulaw * s >= 0);
        }
    }

    @Test
    public void encodeReadsFromTheOffsetAndCodecsReportTheirSizes() {
        short[] pcm = {0, 0, 4000, 1000};
        byte[] out = new byte[2];
        // Offset 2 reads pcm[2] and pcm[3], 4000 then 1000, so the codes come out as 0x9A, 0xFA.
        G711.linear2alaw(pcm, 2, out, 2);
        assertArrayEquals(bytes(0x9A, 0xFA), out);
        G711.linear2ulaw(pcm, 2, out, 2);
        assertArrayEquals(bytes(0xAF, 0xCE), out);

        Codec pcma = Codecs.get(8), pcmu = Codecs.get(0);
        short[] back = new short[2];
        // Codec.encode and decode return the count handled, 2 here, and give the same values as
        // the direct G711 calls.
        assertEquals(2, pcma.encode(pcm, 2, out, 2));
        assertEquals(2, pcma.decode(out, back, 2));
        assertArrayEquals(new short[]{4032, 1008}, back);
        assertEquals(2, pcmu.encode(pcm, 2, out, 2));
        assertEquals(2, pcmu.decode(out, back, 2));
        assertArrayEquals(new short[]{4092, 988}, back);
    }
}
