/*
 * Starts UdpMediaTransport on a loopback socket, sends it one datagram and reads what reaches
 * RecordingAudio. NETWORK_MODE_DATA_MPARAM drops the first 12 bytes, while the other mode tested
 * keeps all 172. The last two tests check that a socket with nothing to read stays open, and that
 * UdpAudio's codec handle is closed after stopStream whether ptime is "20" or "x".
 */
package com.obviza.app.media.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obviza.app.host.Host;
import com.obviza.app.media.RecordingAudio;
import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.service.DataObject;
import com.obviza.app.utils.ZeoAppContext;
import com.zayan.sip.media.RtpPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UdpMediaTransportTest {

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * Bytes 0..171, so the first decoded byte shows how much was dropped: a 12-byte strip leaves
     * 160 bytes starting at 12.
     */
    private final byte[] packet = new byte[172];
    private DatagramSocket socket;

    @After
    public void tearDown() {
        socket.close();
    }

    /** Sends a 172-byte packet (bytes 0..171) to the transport and returns what it decoded. */
    private byte[] receive(String mode) throws Exception {
        socket = new DatagramSocket(0, loopback);
        RecordingAudio audio = RecordingAudio.withMode(mode);
        // The transport runs as a thread on the socket the test owns; tearDown closes that socket.
        new UdpMediaTransport(socket, audio, 0).start();
        for (int i = 0; i < packet.length; i++)
            packet[i] = (byte) i;
        try (DatagramSocket sender = new DatagramSocket(0, loopback)) {
            sender.send(new DatagramPacket(packet, packet.length, socket.getLocalSocketAddress()));
        }
        return audio.next();
    }

    @Test
    public void dataModeStripsTheTwelveByteHeader() throws Exception {
        byte[] decoded = receive(ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
        assertArrayEquals(Arrays.copyOfRange(packet, 12, 172), decoded);
    }

    @Test
    public void otherModesKeepTheWholePacket() throws Exception {
        assertArrayEquals(packet, receive(ZeoAppContext.NETWORK_MODE_WIFI_STOJAN_MPARAM));
    }

    @Test
    public void silenceLeavesOpenTheSocketTheSenderUses() throws Exception {
        socket = new DatagramSocket(0, loopback);
        UdpMediaTransport transport = new UdpMediaTransport(socket, RecordingAudio.withMode(ZeoAppContext.NETWORK_MODE_DATA_MPARAM), 0);
        socket.setSoTimeout(50); // for the 10 s
        transport.start();
        // Long enough for the 50 ms timeout to expire several times before the socket is checked.
        Thread.sleep(300);
        assertFalse(socket.isClosed());
    }

    /** A ptime of "x" is no number, so the stream sets up no socket. */
    @Test
    public void aStoppedStreamClosesItsCodecHandle() throws Exception {
        socket = new DatagramSocket(0, loopback);
        RecordingAudio.withMode(ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
        DataObject.getDataObjectInstance().setOmsUdpPortount(60);
        for (String ptime : new String[]{"20", "x"}) {
            DataObject.getDataObjectInstance().setPtime(ptime);
            // The remote port is the test socket's own port on 127.0.0.1.
            UdpAudio stream = new UdpAudio(RuntimeEnvironment.getApplication(), "127.0.0.1", socket.getLocalPort(), 0, new Codecs.Map(8, Codecs.get(8)));
            stream.startStream();
            Thread.sleep(200);
            stream.stopStream();
            // idleUntil polls for up to 5000 ms; an encode result of 0 on stream.handle is taken
            // as the handle being closed.
            assertTrue(ptime, Host.idleUntil(() -> RtpPlayer.encode(stream.handle, new short[160], 0, new byte[160], 160, 160, 0) == 0, 5000));
        }
    }
}
