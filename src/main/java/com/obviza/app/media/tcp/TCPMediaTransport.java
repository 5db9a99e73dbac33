/*
 * Carries one call's audio over a plain TCP connection to a media server, in the same way as the
 * TLS transport. The constructor connects. send writes frames and treats a 64-byte send as the
 * session handshake, starting this thread when isSessionSuccess returns 1. run then feeds chunks
 * of up to ptime*20 bytes to GenericAudio.decodeMedia until the stream ends, any IOException
 * occurs or running is cleared, and close shuts the socket once.
 */
package com.obviza.app.media.tcp;

import com.obviza.app.media.GenericAudio;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCPMediaTransport extends Thread {

    boolean interrupted = false;
    int tid = 0;

    final int retryLimit = 3;
    final int frameSize = 184;
    boolean ended = false;
    FileDescriptor fileDescriptor = new FileDescriptor();
    InputStream input = null;
    OutputStream output = null;
    Socket socket = null;
    volatile boolean running = true, closed = false;
    String host;
    int port, ptime;
    GenericAudio audio;
    String extra;

    public TCPMediaTransport(String host, int port, GenericAudio audio, int tid,
                             int ptime, String extra) {

        this.host = host;
        this.port = port;
        this.audio = audio;
        this.ptime = ptime;
        this.tid = tid;
        this.extra = extra;
        try {

            // No read timeout is set, so reads in run() block until data arrives, the stream ends
            // or the socket is closed.
            socket = new Socket(host, port);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // here connection is ok we need to check the result of OMStcp
            // server
            socket.setPerformancePreferences(1000, 1000, 10000);
            socket.setTcpNoDelay(true);
        } catch (Exception e) {
            // On failure the error is only printed and the streams stay null, so a later send
            // throws inside its try and returns 0.
            e.printStackTrace();
        }

    }

    // check if the TCP is success
    private int isSessionSuccess() throws IOException {
        // Reads one reply of at most 64 bytes; end of stream is clamped to an empty reply, which
        // classifies as 0 (retry), while the three call-gone replies give -1.
        byte b[] = new byte[64];
        int RecivetBufferLength = Math.max(input.read(b), 0);

        String SeverResult = new String(b, 0, RecivetBufferLength);
        if (SeverResult.contains("success")) {

            return 1;

        } else if (SeverResult.contains("callnotfound")
                || SeverResult.contains("404- Not found")
                || SeverResult.contains("callunderclose")) {

            return -1;
        } else {
            return 0;
        }

    }

    /**
     * Runs its body at most once after a successful socket close; closing the socket makes a
     * blocked read in run() throw and so ends that loop.
     */
    public void close() {
        if (!closed) {
            try {
                socket.close();
                running = false;
                closed = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // proces the received data from tcp media server
    @Override
    public void run() {

        // Reset here, so clearing running before start() does not stop the loop.
        running = true;

        while (running) {

            try {

                // Chunks are at most ptime*20 bytes, e.g. 400 for ptime 20, in a fresh array each
                // time, and only the count actually read is passed on.
                byte[] MoBuf = new byte[ptime * 20];

                int buffersize = input.read(MoBuf, 0, ptime * 20);

                if (buffersize > 0) {

                    audio.decodeMedia(MoBuf, buffersize);

                } else {

                    running = false;
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Unlike the TLS transport, every IOException ends the loop; with no read timeout,
                // the usual one is the SocketException thrown when close() shuts the socket under
                // a blocked read.
                if (e instanceof IOException)
                    running = false;
            }
        }

        try {

            // The socket is closed however the loop ended; close() is a no-op when already closed.
            close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // send data to tcp media server
    public int send(byte[] MoBuf, int size) {

        // Ordinary frames return 1 as soon as they are written; only a 64-byte send reads a reply
        // and, on 1, starts the receive thread, which can happen once per instance.
        int response = 1;
        try {
            if (size != 64) {
                output.write(MoBuf, 0, size);
                output.flush();
                return 1;
            } else {

                output.write(MoBuf, 0, size);
                output.flush();
                response = isSessionSuccess();
                if (response == 1) {
                    start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 0 reports a dead link for frames and "retry" for a handshake.
            response = 0;
        }

        return response;

    }

}
