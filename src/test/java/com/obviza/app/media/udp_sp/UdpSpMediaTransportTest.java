/*
 * Runs UdpSpMediaTransport on loopback and checks how it splits each packet. A two-byte tail
 * holding a big-endian port is cut from the media, and that port is stored in the static dynPort
 * only when the packet comes from the address given to setRemoteAddress. In
 * NETWORK_MODE_DATA_MPARAM the 12-byte header is dropped as well. A socket with nothing to read
 * must stay open, and a stopped UdpSpAudio must close its codec handle.
 */
package com.obviza.app.media.udp_sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obviza.app.host.Host;
import com.obviza.app.media.RecordingAudio;
import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.utils.ZeoAppContext;
import com.zayan.sip.media.RtpPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UdpSpMediaTransportTest {

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private DatagramSocket socket;
    private RecordingAudio audio;

    @Before
    public void setUp() {
        // dynPort is static, so it is reset before each test; otherwise a port from an earlier
        // test would pass the zero checks.
        UdpSpMediaTransport.dynPort = 0;
    }

    @After
    public void tearDown() {
        for (DatagramSocket s : sockets)
            s.close();
    }

    /**
     * Each call opens a new socket and transport, and the sockets list lets tearDown close all of
     * them.
     */
    private void listen(String mode, InetAddress remote) throws Exception {
        socket = new DatagramSocket(0, loopback);
        sockets.add(socket);
        audio = RecordingAudio.withMode(mode);
        UdpSpMediaTransport transport = new UdpSpMediaTransport(socket, audio, 0);
        transport.setRemoteAddress(remote);
        transport.start();
    }

    /** Sends length bytes ending in the port 5000 (0x13 0x88); returns the decoded length. */
    private int send(int length) throws Exception {
        byte[] packet = new byte[length];
        int tail = length % 10;
        if (tail >= 2) {
            packet[length - tail] = 0x13;
            packet[length - tail + 1] = (byte) 0x88;
        }
        try (DatagramSocket sender = new DatagramSocket(0, loopback)) {
            sender.send(new DatagramPacket(packet, length, socket.getLocalSocketAddress()));
        }
        return audio.next().length;
    }

    @Test
    public void theRemoteAddressSetsThePortFromTheTail() throws Exception {
        listen(ZeoAppContext.NETWORK_MODE_WIFI_STOJAN_MPARAM, loopback);
        // 162 bytes less the 2-byte tail leave 160.
        assertEquals(160, send(162));
        assertEquals(5000, UdpSpMediaTransport.dynPort);
    }

    @Test
    public void dataModeStripsTheHeaderAndTheTail() throws Exception {
        listen(ZeoAppContext.NETWORK_MODE_DATA_MPARAM, loopback);
        // 172 bytes less the 12-byte header and the 2-byte tail leave 158.
        assertEquals(158, send(172));
        assertEquals(5000, UdpSpMediaTransport.dynPort);
    }

    @Test
    public void noPortFromOtherSendersOrWithoutATail() throws Exception {
        listen(ZeoAppContext.NETWORK_MODE_WIFI_STOJAN_MPARAM, InetAddress.getByName("127.0.0.2"));
        assertEquals(160, send(162));
        assertEquals(0, UdpSpMediaTransport.dynPort);
        listen(ZeoAppContext.NETWORK_MODE_WIFI_STOJAN_MPARAM, null);
        assertEquals(160, send(162));
        assertEquals(0, UdpSpMediaTransport.dynPort);
        listen(ZeoAppContext.NETWORK_MODE_WIFI_STOJAN_MPARAM, loopback);
        // With no tail, nothing is cut and no port is read.
        assertEquals(160, send(160));
        assertEquals(0, UdpSpMediaTransport.dynPort);
    }

    @Test
    public void silenceLeavesOpenTheSocketTheSenderUses() throws Exception {
        socket = new DatagramSocket(0, loopback);
        sockets.add(socket);
        UdpSpMediaTransport transport = new UdpSpMediaTransport(socket, RecordingAudio.withMode(ZeoAppContext.NETWORK_MODE_DATA_MPARAM), 0);
        socket.setSoTimeout(50); // for the 10 s
        transport.start();
        Thread.sleep(300);
        assertFalse(socket.isClosed());
    }

    @Test
    public void aStoppedStreamClosesItsCodecHandle() throws Exception {
        listen(ZeoAppContext.NETWORK_MODE_DATA_MPARAM, null);
        // Sends to the port of the socket that listen opened.
        UdpSpAudio stream = new UdpSpAudio(RuntimeEnvironment.getApplication(), "127.0.0.1", socket.getLocalPort(), 0, new Codecs.Map(8, Codecs.get(8)));
        stream.startStream();
        Thread.sleep(200);
        stream.stopStream();
        // Polls up to 5000 ms until encode on the stream's handle returns 0, which is taken as the
        // handle being closed.
        assertTrue(Host.idleUntil(() -> RtpPlayer.encode(stream.handle, new short[160], 0, new byte[160], 160, 160, 0) == 0, 5000));
    }
}
