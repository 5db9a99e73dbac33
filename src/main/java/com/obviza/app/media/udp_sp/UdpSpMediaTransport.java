package com.obviza.app.media.udp_sp;

import com.obviza.app.media.GenericAudio;
import com.obviza.app.service.DataObject;
import com.obviza.app.utils.ZeoAppContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Like UdpMediaTransport, but it also takes over from a previous receiver. It picks up a new media
 * port from the tail of packets sent by remoteAddress.
 */
public class UdpSpMediaTransport extends Thread {
    private DatagramSocket datagramSocket;
    InetAddress localAddress;
    GenericAudio audio;
    int headerLength;
    int index;
    /**
     * Static, so shared by all instances. The value from the most recent qualifying packet wins,
     * and it stays 0 until one arrives.
     */
    public  static int dynPort ;
    String mparam = DataObject.getDataObjectInstance().getMparam();
    volatile boolean running = true;
    UdpSpMediaTransport oldTransport;
    InetAddress remoteAddress;
    public UdpSpMediaTransport(DatagramSocket datagramSocket, GenericAudio audio, int id) {
        this.datagramSocket = datagramSocket;
        index = id;
        if (mparam.substring(0, mparam.length() - 4).equals(ZeoAppContext.NETWORK_MODE_DATA_MPARAM)) {
            headerLength = 12;
        } else {
            headerLength = 0;
        }
        try {
            datagramSocket.setSoTimeout(10000);
            localAddress = InetAddress.getByName("localhost");
            this.audio = audio;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads two bytes at index as an unsigned big-endian value: 0x13, 0x88 gives 5000.
     */
    public static int getInt(byte[] b, int index) {
        return (b[index+1] & 0xFF) |
                ((b[index] << 8) & 0xFF00);
    }
    public void oldListner(UdpSpMediaTransport old){
        oldTransport = old;
    }

    public void setRemoteAddress(InetAddress address) {
        remoteAddress = address;
    }

    public void run() {

        int RECEIVING_BUFFER_SIZE = 4024;
        byte[] transportInputBuffer = new byte[RECEIVING_BUFFER_SIZE];
        DatagramPacket transportInputPacket = new DatagramPacket(transportInputBuffer, RECEIVING_BUFFER_SIZE);
        int modValu = 0;
        while (running) {
            try {
                datagramSocket.receive(transportInputPacket);
                // The old receiver keeps decoding packets on its socket until this socket gets its
                // first packet, has waited 10 s for one or ends.
                if(oldTransport != null ) {
                    if(oldTransport.running) {
                        oldTransport.stopReceiving();
                    }
                }
                if(!running) {
                    datagramSocket.close();
                    break;
                }
                // trailing bytes beyond a multiple of 10 carry the next media port
                modValu = transportInputPacket.getLength()%10;
                // Only packets from remoteAddress can set dynPort; with no address set, none do. A
                // 172-byte packet has modValu 2, so the port is read from bytes 170 and 171.
                if(modValu != 0 && remoteAddress != null && remoteAddress.equals(transportInputPacket.getAddress())) {
                    dynPort = getInt(transportInputPacket.getData(), transportInputPacket.getLength() - modValu);
                }
                // The trailing port bytes are excluded from decoding: with a 12-byte header, 172
                // bytes give a length of 158.
                audio.decodeMedia(Arrays.copyOfRange(transportInputPacket.getData(), headerLength, transportInputPacket.getData().length - modValu), transportInputPacket.getLength() - modValu - headerLength);
            }
            catch (SocketTimeoutException e) {
                // While running, silence closes nothing, as the sender may still use this socket.
                // It ends the old receiver, though: the far end sends to the newest socket, so the
                // old one hears nothing either.
                if (oldTransport != null)
                    oldTransport.stopReceiving();
                if (running)
                    continue;
                datagramSocket.close();
                System.out.println("Socket Timeout");
                break;
            }
            catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        // the old receiver ends with this one, so none outlives the call
        if (oldTransport != null)
            oldTransport.stopReceiving();
    }

    public void stopReceiving(){
        running = false;
    }
}
