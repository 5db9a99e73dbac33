package com.obviza.app.media.udp;

import static org.junit.Assert.assertArrayEquals;

import com.obviza.app.media.RecordingAudio;
import com.obviza.app.utils.ZeoAppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UdpMediaTransportTest {

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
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
}
