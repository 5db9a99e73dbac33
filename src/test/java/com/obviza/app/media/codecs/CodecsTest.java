/*
 * Checks the codec table and how Codecs.getCodec picks a payload from an SDP answer. The offer
 * lists PCMU, PCMA and G729 and has no GSM, and the first audio payload of the answer that the
 * table holds wins.
 */
package com.obviza.app.media.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.zoolu.sdp.SessionDescriptor;

public class CodecsTest {

    private static Codecs.Map answer(String... media) {
        // Session-level lines of a minimal answer. Each m= line gets a telephone-event rtpmap for
        // payload 101, which the "3 101" case shows is never taken as a codec.
        StringBuilder sdp = new StringBuilder("v=0\r\no=switch 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n");
        for (String m : media)
            sdp.append("m=").append(m).append("\r\na=rtpmap:101 telephone-event/8000\r\n");
        return Codecs.getCodec(new SessionDescriptor(sdp.toString()));
    }

    @Test
    public void theOfferIsPcmuThenPcmaThenG729() {
        assertArrayEquals(new int[]{0, 8, 18}, Codecs.getCodecs());
        assertEquals("PCMU", Codecs.get(0).userName());
        assertEquals("PCMA", Codecs.get(8).userName());
        assertEquals(8000, Codecs.get(8).samp_rate());
        assertEquals("G729", Codecs.get(18).userName()); // RtpPlayer codes it
        assertNull(Codecs.get(3)); // GSM needs its native library
    }

    @Test
    public void theAnswersFirstAudioPayloadThatWeHaveIsChosen() {
        Codecs.Map chosen = answer("audio 4000 RTP/AVP 3 8 0 18 101");
        assertEquals(8, chosen.number);
        assertSame(Codecs.get(8), chosen.codec);
        // The video line is skipped even though it lists 8, and the audio line's first payload, 0,
        // wins.
        assertEquals(0, answer("video 5000 RTP/AVP 8", "audio 4000 RTP/AVP 0 8").number);
    }

    @Test
    public void noCodecWhenTheAnswerHasNoUsableAudio() {
        assertNull(answer("audio 4000 RTP/AVP 3 101"));
        assertNull(answer("video 5000 RTP/AVP 0 8"));
        assertNull(answer());
    }
}
