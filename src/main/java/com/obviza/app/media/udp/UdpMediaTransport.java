/*
 * Receives datagrams on a socket it shares with a sender and passes each payload, minus an
 * optional header, to the GenericAudio decoder. The thread runs until stopReceiving clears running
 * and the next packet or timeout is seen. It also ends when a receive fails, as it does once the
 * sender closes the socket.
 */
package com.obviza.app.media.udp;

import com.obviza.app.media.GenericAudio;
import com.obviza.app.service.DataObject;
import com.obviza.app.utils.ZeoAppContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UdpMediaTransport extends Thread {
    private DatagramSocket datagramSocket;
    InetAddress localAddress;
    GenericAudio audio;
    /**
     * Bytes skipped at the start of each datagram: 12 when the mparam prefix matches the data mode
     * and 0 otherwise. With 12, a 172-byte packet yields 160 bytes to decode.
     */
    int headerLength ;
    int index;
    String mparam = DataObject.getDataObjectInstance().getMparam();
    /**
     * Volatile because stopReceiving is called from the sender thread.
     */
    volatile boolean running = true;
    public UdpMediaTransport(DatagramSocket datagramSocket, GenericAudio audio, int id) {
        this.datagramSocket = datagramSocket;
        index = id;
        if (mparam.substring(0, mparam.length() - 4).equals(ZeoAppContext.NETWORK_MODE_DATA_MPARAM)) {
            headerLength = 12;
        } else {
            headerLength = 0;
        }
        try {
            // After 10 s without a packet, a stopped loop closes the socket and ends; a running one
            // keeps waiting, as this is the same socket the sender uses.
            datagramSocket.setSoTimeout(10000);
            localAddress =  InetAddress.getByName("localhost");
            this.audio = audio;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {

        int RECEIVING_BUFFER_SIZE = 4024;

        byte[] transportInputBuffer = new byte[RECEIVING_BUFFER_SIZE];
        DatagramPacket transportInputPacket = new DatagramPacket(transportInputBuffer, RECEIVING_BUFFER_SIZE);
        while (running) {
            try {
                datagramSocket.receive(transportInputPacket);
                // A packet that arrives after stopReceiving is dropped undecoded, and the socket,
                // which the sender has left, is closed.
                if(!running) {
                    datagramSocket.close();
                    break;
                }
                // The copy runs to the end of the whole 4024-byte buffer, so the second argument
                // carries the real size: the received length minus headerLength.
                audio.decodeMedia(Arrays.copyOfRange(transportInputPacket.getData(), headerLength, transportInputPacket.getData().length), transportInputPacket.getLength() - headerLength);
            }
            catch (SocketTimeoutException e) {
                if (running)
                    continue;
                datagramSocket.close();
                System.out.println("Socket Timeout");
                break;
            }
            catch (IOException e) {
                // A receive on a socket the sender has closed lands here and ends the thread,
                // which lets the sender's join return.
                e.printStackTrace();
                break;
            }
        }
    }

    public void stopReceiving(){
        running = false;
    }
}
