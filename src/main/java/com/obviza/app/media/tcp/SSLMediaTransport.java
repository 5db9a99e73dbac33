/*
 * Carries one call's audio over a single TLS connection to a media server. The constructor
 * connects and completes the handshake. send writes frames, and a 64-byte send is the session
 * handshake: its reply, classified by isSessionSuccess, decides whether this thread starts. Once
 * started, run reads chunks of up to ptime*20 bytes and passes each to GenericAudio.decodeMedia
 * until the stream ends, an I/O error other than a read timeout occurs, or running is cleared.
 * close shuts the socket once and marks the instance closed.
 */
package com.obviza.app.media.tcp;

import com.obviza.app.media.GenericAudio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLMediaTransport extends Thread {

    int tid = 0;
    InputStream input = null;
    OutputStream output = null;
    SSLSocket socket = null;
    /**
     * Volatile because other threads clear running, as SSlAudio does, while run() polls it on this
     * transport's own thread.
     */
    volatile boolean running = true, closed = false;
    String host;
    int port, ptime;
    GenericAudio audio;
    String extra;

    public SSLMediaTransport(String host, int port,
                             GenericAudio audio, int tid, int ptime, String extra) {

        this.host = host;
        this.port = port;
        this.audio = audio;
        this.ptime = ptime;
        this.tid = tid;
        this.extra = extra;
        try {
            // Server certificates are checked with the trust managers built in getTrustManger().
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, getTrustManger(), new SecureRandom());
            TLSSocketFactory factory = new TLSSocketFactory(
                    context.getSocketFactory());

            socket = (SSLSocket) factory.createSocket(host, port);
            socket.setUseClientMode(true);
            // The TLS handshake finishes here, before any audio is written; a failure throws into
            // the catch below.
            socket.startHandshake();
            input = socket.getInputStream();
            output = socket.getOutputStream();

            // Nagle is disabled so small audio frames are sent at once instead of being coalesced.
            socket.setTcpNoDelay(true);

            // A read blocks for at most 60 seconds; run() tolerates the resulting
            // SocketTimeoutException and keeps reading.
            socket.setSoTimeout(60000);

        } catch (Exception e) {
            // If any step fails, the error is only printed and input/output stay null, so a later
            // send throws inside its own try and returns 0.
            e.printStackTrace();
        }

    }

    private TrustManager[] getTrustManger() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory from the platform's default trust store.
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a single reply of up to 64 bytes and classifies it: 1 on "success", -1 on the
     * call-not-found or call-closing replies, and 0 for anything else, including an empty reply.
     */
    private int isSessionSuccess() throws IOException {
        byte b[] = new byte[64];
        // read returns -1 at end of stream; clamping it to 0 yields an empty string, which
        // classifies as 0.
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
     * The closed flag makes close() run its body at most once after a successful socket close;
     * closing the socket also makes a read blocked in run() throw, which ends that loop.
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

    @Override
    public void run() {

        // running is set again here, so clearing it before start() does not stop the loop.
        running = true;

        while (running) {

            try {

                // Each chunk is at most ptime*20 bytes, e.g. 400 bytes for ptime 20; a fresh array
                // per read means the one handed to decodeMedia is never overwritten by this loop.
                byte[] MoBuf = new byte[ptime * 20];

                // read may return fewer bytes than requested, so only the returned count is passed
                // on.
                int buffersize = input.read(MoBuf, 0, ptime * 20);

                if (buffersize > 0) {

                    audio.decodeMedia(MoBuf, buffersize);

                } else {

                    // -1 means the server ended the stream, which stops reading.
                    running = false;
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Timeouts from the 60-second read limit keep the loop alive; any other
                // IOException, such as the one raised after close(), ends it, while non-I/O
                // exceptions are printed and reading continues.
                if (e instanceof IOException && !(e instanceof SocketTimeoutException))
                    running = false;
            }
        }

        try {
            // The socket is closed however the loop ended; close() does nothing if the instance is
            // already closed.
            close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns 1 once a frame is written, or 0 if writing throws; for the 64-byte handshake the
     * result is the server's verdict from isSessionSuccess, and 1 also starts the receive thread.
     */
    public int send(byte[] MoBuf, int size) {

        // a 64-byte packet is the call id handshake, answered by the server
        int response = 1;
        try {
            if (size != 64) {

                output.write(MoBuf, 0, size);
                output.flush();

            } else {
                output.write(MoBuf, 0, size);
                output.flush();

                response = isSessionSuccess();
                if (response == 1) {
                    // Thread.start() may run only once, so a second successful handshake on the
                    // same instance throws, and the catch turns that into 0.
                    start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // SSlAudio treats 0 as a dead link when sending frames and as "retry" during a
            // handshake.
            response = 0;
        }

        return response;
    }

}
