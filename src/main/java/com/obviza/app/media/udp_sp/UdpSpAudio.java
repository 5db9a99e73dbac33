/*
 * Sends encoded microphone audio over UDP in the same way as UdpAudio, but with its own receiver
 * type, UdpSpMediaTransport, which is told the media address. The sender moves to a new socket
 * after omsUdpSPNewPortCount loop passes or when is200OK is set. At each switch it targets the
 * port last reported in UdpSpMediaTransport.dynPort, if one is known. Each new receiver is chained
 * to the previous one, which it stops later. Capture is gated by the static UdpAudio.isMute, and
 * teardown follows the same order as in UdpAudio: stopStream clears streaming, the sender closes
 * its socket and joins the latest receiver, and closeJNI frees the native handle.
 */
package com.obviza.app.media.udp_sp;

import android.content.Context;

import com.obviza.app.media.AudioControl;
import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.media.GenericAudio;
import com.obviza.app.media.udp.UdpAudio;
import com.obviza.app.service.DataObject;
import com.obviza.app.utils.Helper;
import com.zayan.sip.media.RtpPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpSpAudio extends GenericAudio {

    Thread recorderThread = null;
    volatile boolean streaming = true;
    boolean senderClosed = false;
    boolean receiverClosed = false;
    /**
     * Samples per datagram, read 160 at a time; the default 1760 means 11 reads.
     */
    int frameSize = 88 * 20;
    int portCount = 0;
    /**
     * Set by stopStream and cleared by closeJNI, so the handle is closed at most once per stop.
     */
    boolean stopped = false;

    public UdpSpAudio(Context context, String mediaIPStr, int mediaPort, int audioPort, Codecs.Map cm) {
        super(context, mediaIPStr, mediaPort, audioPort, cm);
    }

    /**
     * Closes the native handle only after both threads report closed and a stop was requested.
     * Exceptions from closing are ignored.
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
        audioRecord.startRecording();
        audioTrack.play();
        recorderThread = new Thread(new StreamRecorder());
        recorderThread.start();

    }

    //STOP AUDIO STREAMING
    @Override
    public void stopStream() {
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

            // Reset at each start so closeJNI waits for this run's sender and receiver.
            senderClosed = false;
            receiverClosed = false;
            // Read once here and captured by the sender thread, so a network change during the
            // call does not alter the frame size.
            String network = AudioControl.checkNetworkStatus(context);

            new Thread(new Runnable() {
                public void run() {
                    UdpSpMediaTransport aTask = null;
                    byte buf[] = null;
                    DatagramSocket sock;

                    try {
                        // In the comma form, the first ptime applies on wifi and the second
                        // elsewhere; for example "20,40" off wifi gives 40 * 160 = 6400 samples.
                        // In the single form, wifi uses 1760 and other networks use ptime * 160. A
                        // parse failure lands in the catch and leaves sock null.
                        if (ptimeUdp.contains(",")) {
                            if (DataObject.getDataObjectInstance().getPtime() != null) {
                                frameSize = Integer.parseInt(ptimeUdp.split(",")[0]) * 160;
                            }
                            if (!network.equals("wifi"))
                                frameSize = Integer.parseInt(ptimeUdp.split(",")[1]) * 160;
                            else
                                frameSize = Integer.parseInt(ptimeUdp.split(",")[0]) * 160;
                        } else {
                            if (DataObject.getDataObjectInstance().getPtime() != null) {
                                frameSize = Integer.parseInt(ptimeUdp) * 160;
                            }
                            if (network.equals("wifi"))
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
                            aTask = new UdpSpMediaTransport(sock, genericAudio, 0);
                            // The address is set before start so this receiver can accept port
                            // reports from the media host from its first packet on.
                            aTask.setRemoteAddress(mediaInetAddress);
                            aTask.start();
                            if (UdpSpAudio.this.isStun) {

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


                    if (UdpSpAudio.this.frameSize == 0) {
                        UdpSpAudio.this.frameSize = 88 * 20;
                    }

                    // Counts loop passes with capture on since the last switch. Only this counter
                    // triggers a switch; portCount counts sends.
                    int socksPort = 0;
                    int packetID = 0;
                    while (streaming) {

                        if (UdpAudio.isMute) {
                            // With omsUdpSPNewPortCount at 50, each socket carries 50 passes: the
                            // 51st pass finds 50, switches, resets the counter to 0 and then
                            // increments it to 1. If the new socket cannot be created, the counter
                            // still resets and the old socket stays in use.
                            if (socksPort == omsUdpSPNewPortCount || is200OK) {
                                is200OK = false;
                                // dynPort stays 0 until some receiver parses a port trailer. From
                                // then on, each switch adopts the latest value as the destination
                                // port.
                                if(UdpSpMediaTransport.dynPort > 0)  {
                                        UdpSpAudio.this.mediaPort = UdpSpMediaTransport.dynPort ;
                                }
                                try {
                                    sock = new DatagramSocket();
                                    // The post-increment hands the receiver the current packetID,
                                    // so packetID also advances by one at each switch.
                                    UdpSpMediaTransport newTask = new UdpSpMediaTransport(sock, genericAudio, packetID++);
                                    // the new receiver stops the previous one once it gets its
                                    // first packet, has waited 10 s for one or ends
                                    newTask.oldListner(aTask);
                                    newTask.setRemoteAddress(mediaInetAddress);
                                    newTask.start();
                                    UdpSpAudio.this.portCount = 0;
                                    // Only the newest receiver is kept. An older one is never
                                    // joined; once stopped, it ends after its next packet or
                                    // timeout.
                                    aTask = newTask;
                                } catch (SocketException e) {
                                    e.printStackTrace();
                                }
                                socksPort = 0;
                            }
                            socksPort++;
                            short samples[] = new short[4048];
                            byte encData[] = new byte[4048];
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1000);

                            for (int index = 0; index < UdpSpAudio.this.frameSize; index += 160) {
                                int size = UdpSpAudio.this.audioRecord.read(samples, 0, 160);

                                int encLen = RtpPlayer.encode(UdpSpAudio.this.handle, samples, 0, encData, size, size, 0);
                                outputStream.write(encData, 0, encLen);

                            }
                            byte dataToSend[] = outputStream.toByteArray();
                            int encLen = dataToSend.length;
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Built after the switch, so a dynPort adopted above takes effect on
                            // this very packet.
                            DatagramPacket pkt = new DatagramPacket(dataToSend, encLen, mediaInetAddress, mediaPort);

                            try {
                                // An empty payload is skipped but still counted; a failed send is
                                // not counted.
                                if(encLen > 0)
                                    sock.send(pkt);
                                packetID++;
                                UdpSpAudio.this.portCount++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Closing the socket ends its receiver; once it has ended, senderClosed lets
                    // closeJNI release the native handle.
                    if (sock != null)
                        sock.close();
                    try {
                        if (aTask != null)
                            aTask.join();
                    } catch (InterruptedException e) {
                    }
                    // Set only once join has returned, so closeJNI cannot free the handle while
                    // the latest receiver is still decoding.
                    receiverClosed = true;
                    senderClosed();
                }

            }).start();
        }
    }
}
