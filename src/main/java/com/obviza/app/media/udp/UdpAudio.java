/*
 * Captures microphone audio, encodes it through the native RtpPlayer handle and sends it as UDP
 * datagrams to the media address, while a UdpMediaTransport thread receives and decodes on the
 * same socket. startStream sets the audio mode and starts recording and playback; a StreamRecorder
 * thread then spawns the sender. The sender picks the frame size, opens a socket, starts the
 * receiver, optionally sends STUN packets and loops until streaming is cleared. stopStream clears
 * streaming and releases the audio objects; the sender then closes its socket, joins the receiver
 * and calls senderClosed, and closeJNI frees the native handle only once both closed flags and
 * stopped are set.
 */
package com.obviza.app.media.udp;

import android.content.Context;

import com.obviza.app.media.AudioControl;
import com.obviza.app.media.GenericAudio;
import com.obviza.app.media.Stun;
import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.service.DataObject;
import com.obviza.app.utils.Helper;
import com.obviza.app.utils.ZeoAppContext;
import com.zayan.sip.media.RtpPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

public class UdpAudio extends GenericAudio {

    /**
     * Static, so one value governs every instance, and UdpSpAudio's sender reads it too. Frames
     * are read, encoded and sent only while it is true; while it is false the sender loop keeps
     * cycling without reading or sending.
     */
    public  static boolean isMute = true;
    static int defaultPort = 5678;
    static long startTimeMillis = System.currentTimeMillis();
    static byte[] scratchBuffer = new byte[2048];

    Thread recorderThread = null;
    /**
     * Volatile because stopStream writes it on the caller's thread while the sender loop reads it
     * on its own thread.
     */
    volatile boolean streaming = true;
    boolean senderClosed = false;
    boolean receiverClosed = false;
    /**
     * Samples per datagram, consumed in 160-sample reads; the default 88 * 20 = 1760 takes 11
     * reads per packet.
     */
    int frameSize = 88 * 20;
    int portCount = 0;
    /**
     * Set by stopStream and cleared by closeJNI, so the native handle is closed at most once per
     * stop.
     */
    boolean stopped = false;

    public UdpAudio(Context context, String mediaIPStr, int mediaPort, int audioPort, Codecs.Map cm) {
        super(context, mediaIPStr, mediaPort, audioPort, cm);
    }

    /**
     * Synchronized so that the check and the clearing of stopped happen as one step. The handle is
     * closed only after the sender and the receiver have both ended and a stop was requested; any
     * exception from closing is ignored.
     */
    private synchronized void closeJNI() {
        if(senderClosed && receiverClosed) {
            if (stopped) {
                this.stopped = false;
                try {
                    RtpPlayer.close(handle);

                } catch (Exception e) {
                }
            }
        }
    }

    //START AUDIO STREAMING
    @Override
    public void startStream() {
        audioControl.setAudioMode();
        // Recording must be started before the sender thread begins reading from audioRecord.
        audioRecord.startRecording();
        audioTrack.play();
        recorderThread = new Thread(new StreamRecorder());
        recorderThread.start();

    }

    //STOP AUDIO STREAMING
    @Override
    public void stopStream() {
        // The flags are set before teardown so the sender loop stops. Any exception aborts the
        // remaining releases, but restoreAudioState still runs.
        this.stopped = true;
        this.streaming = false;
        try {
            audioTrack.stop();
            audioRecord.stop();
            audioRecord.release();
            audioTrack.release();
        } catch (Exception e) {
        } finally {
            audioControl.restoreAudioState();
        }
    }

    public void senderClosed() {
        this.senderClosed = true;
        closeJNI();
    }

    class StreamRecorder implements Runnable {
        public void run() {

            // Cleared at each start so closeJNI waits for this run's threads instead of acting on
            // flags left from an earlier run.
            senderClosed = false;
            receiverClosed = false;
            new Thread(new Runnable() {
                public void run() {
                    UdpMediaTransport aTask = null;
                    byte buf[] = null;
                    DatagramSocket sock;

                    try {
                        // With a comma, the first ptime applies on wifi and the second one
                        // elsewhere, each multiplied by 160: "20,30" off wifi gives 30 * 160 =
                        // 4800 samples. Without a comma, wifi uses the fixed 1760 and other
                        // networks use ptime * 160. A value that fails to parse throws into the
                        // catch below and leaves sock null.
                        if (ptimeUdp.contains(",")) {
                            if (DataObject.getDataObjectInstance().getPtime() != null) {
                                frameSize = Integer.parseInt(ptimeUdp.split(",")[0]) * 160;
                            }
                            if (!AudioControl.checkNetworkStatus(context).equals("wifi"))
                                frameSize = Integer.parseInt(ptimeUdp.split(",")[1]) * 160;
                            else
                                frameSize = Integer.parseInt(ptimeUdp.split(",")[0]) * 160;
                        } else {
                            if (DataObject.getDataObjectInstance().getPtime() != null) {
                                frameSize = Integer.parseInt(ptimeUdp) * 160;
                            }
                            if (AudioControl.checkNetworkStatus(context).equals("wifi"))
                                frameSize = 88 * 20;
                            else
                                frameSize = Integer.parseInt(ptimeUdp) * 160;
                        }

                        buf = Helper.getStun();

                        sock = new DatagramSocket();
                    } catch (Exception e) {
                        sock = null;
                    }

                    // the receiver and STUN packets are only set up when the socket could be created
                    if (sock != null) {
                        try {
                            int mediaPort = UdpAudio.this.mediaPort;

                            aTask = new UdpMediaTransport(sock, genericAudio, 0);
                            aTask.start();
                            // The STUN payload goes out three times, 100 ms apart, from the socket
                            // the receiver is already listening on, so any reply arrives on that
                            // receiver's socket.
                            if (UdpAudio.this.isStun) {

                                int len = buf.length;
                                DatagramPacket pkt = new DatagramPacket(buf, len, mediaInetAddress, mediaPort);
                                sock.send(pkt);
                                Thread.sleep(100);
                                sock.send(pkt);
                                Thread.sleep(100);
                                sock.send(pkt);
                            }


                        } catch (Exception e) {
                        }
                    }


                    // A ptime of 0 yields a frame size of 0, which would read nothing, so it falls
                    // back to 1760.
                    if (UdpAudio.this.frameSize == 0) {
                        UdpAudio.this.frameSize = 88 * 20;
                    }

                    AudioControl.checkNetworkStatus(UdpAudio.this.context);

                    // Counts packets across socket switches and is passed to each new receiver as
                    // its id.
                    int packetID = 0;
                    while (streaming) {

                        short samples[] = new short[4048];
                        byte encData[] = new byte[4048];
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1000);

                        if (isMute) {
                            for (int index = 0; index < UdpAudio.this.frameSize; index += 160) {
                                // Reads up to 160 samples. The count actually read is passed to
                                // encode, and each chunk's encoded bytes are appended to one
                                // payload.
                                int size = UdpAudio.this.audioRecord.read(samples, 0, 160);

                                int encLen = RtpPlayer.encode(UdpAudio.this.handle, samples, 0, encData, size, size, 0);
                                outputStream.write(encData, 0, encLen);

                            }
                            byte dataToSend[] = outputStream.toByteArray();
                            int encLen = dataToSend.length;
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            DatagramPacket pkt;

                            // The mode is the mparam value without its last four characters. In
                            // the mode named by NETWORK_MODE_WIFI_STOJAN_MPARAM, the payload is
                            // cut to a multiple of 20 bytes before Stun.getStun wraps it: 1103
                            // encoded bytes become 1100, and the last 3 are dropped.
                            if (mparam.substring(0, mparam.length() - 4).equals(ZeoAppContext.NETWORK_MODE_WIFI_STOJAN_MPARAM))
                            {
                                dataToSend = Stun.getStun(Arrays.copyOf(dataToSend, encLen - (encLen % 20)));
                                encLen = dataToSend.length;

                                    // Every omsUdpNewPortCount packets the sender moves to a fresh
                                    // socket, and so a new local port, and starts a receiver on
                                    // it. The previous receiver is only told to stop; it then
                                    // closes its socket.
                                    if (portCount == omsUdpNewPortCount) {
                                        try {
                                            sock = new DatagramSocket();
                                            if (aTask != null) aTask.stopReceiving();
                                            aTask = new UdpMediaTransport(sock, genericAudio, packetID);
                                            aTask.start();
                                            portCount =0;
                                        } catch (SocketException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    pkt = new DatagramPacket(dataToSend, encLen, mediaInetAddress, mediaPort);
                            }
                            else {

                                    // In this branch the socket also switches when is200OK is set,
                                    // and clearing it first makes that a single switch per signal.
                                    // If the new socket cannot be created, the old socket and
                                    // receiver stay in use and portCount keeps running.
                                    if (portCount == omsUdpNewPortCount || is200OK) {
                                        is200OK = false;
                                        try {
                                            sock = new DatagramSocket();
                                            if (aTask != null) aTask.stopReceiving();
                                            aTask = new UdpMediaTransport(sock, genericAudio, packetID);
                                            aTask.start();
                                            portCount = 0;
                                        } catch (SocketException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    pkt = new DatagramPacket(dataToSend, encLen, mediaInetAddress, mediaPort);

                            }

                            try {
                                // An empty payload is not sent, yet both counters still advance. A
                                // failed send skips the increments, so it is not counted.
                                if(encLen > 0)
                                sock.send(pkt);
                                 packetID++;
                                 portCount++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Reached once streaming is false. Closing the socket ends its receiver; once
                    // it has ended, senderClosed lets closeJNI release the native handle.
                    if (sock != null)
                        sock.close();
                    try {
                        if (aTask != null)
                            aTask.join();
                    } catch (InterruptedException e) {
                    }
                    // Set only after join returns, so closeJNI cannot free the handle while the
                    // latest receiver may still be decoding.
                    receiverClosed = true;
                    senderClosed();
                }

            }).start();
        }
    }



}
