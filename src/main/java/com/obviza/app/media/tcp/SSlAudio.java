/*
 * Streams microphone audio to a media server over several parallel TLS links and plays what comes
 * back. startStream starts playback and capture and launches StreamRecorder. StreamRecorder opens
 * socketCount SSLMediaTransport links, each admitted by a 64-byte call-ID handshake, then
 * repeatedly encodes captured samples and sends each packet on the link at rotationIndex. Each
 * link's own thread passes received data to genericAudio's decodeMedia. After a set number of
 * passes, or when is200OK is set, a helper thread dials a replacement link, swaps it into the
 * current slot and advances the rotation. stopStream clears recording and releases the audio
 * devices.
 */
package com.obviza.app.media.tcp;

import android.content.Context;

import com.obviza.app.media.GenericAudio;
import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.media.udp.UdpAudio;
import com.zayan.sip.media.RtpPlayer;

import java.io.ByteArrayOutputStream;

public class SSlAudio extends GenericAudio {

    /**
     * Static, so shared by every instance: tidCounter numbers new transports and is reset at each
     * recorder start, while rotationIndex picks the link each packet is sent on.
     */
    static int tidCounter = 0;
    static int rotationIndex = 0;

    Thread recorderThread = null;

    /**
     * Volatile because stopStream() clears it from another thread while the recorder and redial
     * threads poll it.
     */
    volatile boolean recording = true;
    int sendCount = 0;
    /**
     * The link count is read once at construction, so later changes to omsTcpSockInc do not resize
     * the clients array.
     */
    int socketCount = omsTcpSockInc;

    public SSlAudio(Context context, String mediaIPStr,
                    int mediaPort, int audioPort, Codecs.Map codec) {
        super(context, mediaIPStr, mediaPort, audioPort, codec);
    }

    @Override
    public void startStream() {

        audioControl.setAudioMode();

        audioRecord.startRecording();
        audioTrack.play();
        // Connection setup, capture and sending run on this thread, so startStream returns at
        // once.
        recorderThread = new Thread(new StreamRecorder());
        recorderThread.start();

    }

    @Override
    public void stopStream() {
        // Clearing the flag ends the recorder loop after its current pass and stops redial threads
        // at their next check; the audio objects are released right away.
        recording = false;
        try {
            audioTrack.stop();
            audioRecord.stop();
            audioRecord.release();
            audioTrack.release();
            audioControl.restoreAudioState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    class StreamRecorder implements Runnable {

        @Override
        public void run() {
            int returns, bufferSize, count, value, tryCount;
            byte[] callId;

            // Samples to capture per packet: 160 per ptimeTcp unit, e.g. ptimeTcp 2 gives 320
            // samples, read as two blocks of 160.
            bufferSize = ptimeTcp * 160;

            short[] buffer = new short[4096];
            byte[] data = new byte[2048];
            recording = true;

            audioTrack.play();
            audioRecord.startRecording();

            // One slot per parallel link; a slot stays null if its link never passed the
            // handshake.
            SSLMediaTransport clients[] = new SSLMediaTransport[socketCount];

            // This prefixes the shared callID field itself, so the field holds the prefixed form
            // from here on.
            callID = "call_id: " + callID;

            // The transports treat a 64-byte send as the call-ID handshake, so the ID is
            // zero-padded to exactly 64 bytes; the prefixed ID must fit, or the copy loop throws.
            callId = new byte[64];
            byte[] callIdbutter = callID.getBytes();
            for (int cid = 0; cid < callIdbutter.length; cid++)
                callId[cid] = callIdbutter[cid];

            tidCounter = 0;

            for (int x = 0; x < socketCount; x++) {

                tryCount = 0;
                // Each slot gets up to five attempts: tryCount is 1 after the first, and the retry
                // test tryCount <= 4 fails once it reaches 5. A reply of 1 or -1, or recording
                // turning false, stops earlier, and every transport that fails is closed.
                do {
                    SSLMediaTransport client = new SSLMediaTransport(mediaIPStr, mediaPort,
                            genericAudio, tidCounter++, ptimeTcp, "");
                    value = client.send(callId, 64);
                    tryCount++;

                    if (value == 1) {
                        clients[x] = client;
                    } else {
                        client.close();
                    }
                } // redial while the server keeps failing the session
                while ((tryCount <= 4 && recording) && value == 0);
            }

            // Counts loop passes since the last redial, for comparison with omstcpNewPortCount.
            int portRepeatCount = 0;

            while (recording) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
                // Capture, encoding and sending happen only while UdpAudio.isMute is true.
                if (UdpAudio.isMute) {

                    // A zero size falls back to 1600 samples, i.e. ten 160-sample reads.
                    if (bufferSize == 0)
                        bufferSize = 1600;

                    // x counts requested samples, so bufferSize/160 reads are made, rounded up;
                    // 320 gives two.
                    for (int x = 0; x < bufferSize; ) {

                        count = audioRecord.read(buffer, 0, 160);
                        // returns is taken as the number of encoded bytes placed in data, and
                        // those bytes are appended to the packet being built.
                        returns = RtpPlayer.encode(handle, buffer, 0, data, count, count, 0);
                        baos.write(data, 0, returns);
                        x += 160;
                    }

                    byte[] packet = baos.toByteArray();
                    returns = packet.length;

                    // Only a packet of exactly ptimeTcp*20 bytes is sent, e.g. 40 bytes for
                    // ptimeTcp 2; any other length is dropped, but the redial counter still
                    // advances. A multiple of 20 is never 64, so a frame is never taken for the
                    // handshake.
                    if (returns == ptimeTcp * 20) {
                        SSLMediaTransport client = clients[rotationIndex];
                        // An empty slot or a failed write gives status 0, which ends the whole
                        // recording.
                        int status = client == null ? 0 : client.send(packet, returns);
                        if (status == 0) {
                            recording = false;
                            break;
                        }
                    }

                    sendCount = 0;

                    final int sockIncr = socketCount;

                    sendCount++;

                    // Example with omstcpNewPortCount 3: passes one to three see 0, 1 and 2 and
                    // skip, and pass four redials. Because the counter is reset to 0 and then
                    // incremented in the same pass, every third pass redials after that. A set
                    // is200OK forces a redial and is cleared.
                    if (portRepeatCount == omstcpNewPortCount || is200OK) {

                        is200OK = false;
                        final int finalSockIncr = sockIncr;

                        // The redial runs on its own thread, so sending never waits for a TLS
                        // connect and handshake.
                        Thread t1 = new Thread() {
                            public void run() {

                                int val = 0;
                                int redialCount = 0;
                                do {
                                    SSLMediaTransport client = new SSLMediaTransport(mediaIPStr, mediaPort,
                                            genericAudio, tidCounter++, ptimeTcp, "");
                                    // callId.length is 64, so this is the handshake send.
                                    val = client.send(callId, callId.length);
                                    if (val != 1)
                                        client.close();

                                    if (val == 1) {
                                        // On success the current slot's link is told to stop and
                                        // is replaced; its receive loop ends after its next read
                                        // returns. The rotation then moves on modulo the link
                                        // count, e.g. from slot 2 back to 0 with three links, and
                                        // since val is 1 the loop ends after this single swap.
                                        clients[rotationIndex].running = false;
                                        clients[rotationIndex] = client;
                                        rotationIndex = (rotationIndex + 1) % finalSockIncr;

                                        redialCount++;
                                        if (redialCount > 2 && recording) {
                                            return;
                                        }
                                    } else if (val == -1) {
                                        // A -1 reply marks the current link to stop and gives up
                                        // without replacing it; a 0 reply retries for as long as
                                        // recording is on.
                                        clients[rotationIndex].running = false;
                                        return;
                                    }
                                } while (val == 0 && recording);

                            }
                        };
                        t1.start();
                        portRepeatCount = 0;
                    }

                    portRepeatCount++;
                }

            }
            // On exit each open link is told to stop; its receive loop ends after its next read
            // returns, and its run() then closes the socket.
            try {
                for (int t = 0; t < socketCount; t++) {
                    if (clients[t] != null)
                        clients[t].running = false;
                }
            } catch (Exception ex) {

            }


        }// end of reading thread

    }

}
