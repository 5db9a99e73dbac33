/*
 * Runs TCPMediaTransport and SSLMediaTransport against a loopback server thread that reads the
 * 64-byte call-id handshake, answers with a word and echoes media back into RecordingAudio. For
 * each case, connect builds a fresh server, transport and Transport view and registers them in
 * open, which tearDown closes after every test. "success" answers 1; "callnotfound", "404- Not
 * found" and "callunderclose" answer -1; "busy", a silent close or a closed port answer 0. The TLS
 * server uses a self-signed key made once by makeKey and trusted through the default trust store
 * properties.
 */
package com.obviza.app.media.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obviza.app.media.RecordingAudio;
import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.media.udp.UdpAudio;
import com.obviza.app.service.DataObject;
import com.obviza.app.utils.ZeoAppContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** The 64-byte call-id handshake of both media transports against a local server, and TLSSocketFactory. */
@RunWith(RobolectricTestRunner.class)
public class MediaTransportHandshakeTest {

    /**
     * Matches the -storepass given to keytool; serverContext opens both the store and the key with
     * it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static File keyStore;

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * Copy-on-write because server threads add accepted sockets while tearDown may be iterating
     * the list.
     */
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    /**
     * The call-id text padded with zero bytes to exactly 64, the length serve reads with
     * readFully.
     */
    private final byte[] callId = Arrays.copyOf("call_id: 42@127.0.0.1".getBytes(), 64);
    private volatile byte[] received;
    private RecordingAudio audio;
    /**
     * The last TLS transport that connect built, kept so a test can read the protocol its socket
     * negotiated.
     */
    private SSLMediaTransport tls;

    interface Transport {
        int send(byte[] data, int size);
    }

    /** A self-signed key for the TLS server, which the client's default trust store is told to trust. */
    @BeforeClass
    public static void makeKey() throws Exception {
        keyStore = File.createTempFile("media", ".p12");
        // Only the unique path is wanted, so keytool finds no file there and creates the store
        // itself.
        keyStore.delete();
        keyStore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "media", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The key's own certificate becomes the trust store, so clients using the default context
        // accept the server.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterClass
    public static void forgetKey() {
        // Cleared so later test classes in the same JVM get the normal trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        keyStore.delete();
    }

    @Before
    public void setUp() {
        audio = RecordingAudio.withMode(ZeoAppContext.NETWORK_MODE_WIFI_MPARAM);
    }

    @After
    public void tearDown() throws Exception {
        for (Closeable c : open)
            c.close();
    }

    private ServerSocket server(boolean secure) throws Exception {
        if (!secure)
            return new ServerSocket(0, 1, loopback);
        return serverContext().getServerSocketFactory().createServerSocket(0, 1, loopback);
    }

    private static SSLContext serverContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents the key and does not ask for a client
        // certificate.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Reads the 64-byte handshake, answers with reply (a null one closes at once), then echoes what comes. */
    private void serve(ServerSocket server, String reply) {
        try (Socket s = server.accept()) {
            // Registered so tearDown closes it, which ends a read blocked in the echo loop; the
            // exception that follows is swallowed below.
            open.add(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] handshake = new byte[64];
            in.readFully(handshake);
            // Stored before the reply is written, so it is already set by the time send has its
            // answer.
            received = handshake;
            if (reply == null)
                return;
            out.write(reply.getBytes());
            out.flush();
            byte[] buf = new byte[1024];
            // Echoes until the client closes or the socket fails, with a flush after every write.
            for (int n; (n = in.read(buf)) > 0; out.flush())
                out.write(buf, 0, n);
        } catch (Exception e) {
            // closed by tearDown
        }
    }

    /** Connects a transport (TLS or TCP, ptime 20) to a server answering reply; returns its handshake result. */
    private Transport connect(boolean secure, String reply, int expected) throws Exception {
        // Cleared so a handshake left from an earlier case cannot pass the check below.
        received = null;
        ServerSocket server = server(secure);
        open.add(server);
        new Thread(() -> serve(server, reply)).start();
        Transport transport;
        if (secure) {
            tls = new SSLMediaTransport("127.0.0.1", server.getLocalPort(), audio, 0, 20, "");
            open.add(tls::close);
            transport = tls::send;
        } else {
            TCPMediaTransport tcp = new TCPMediaTransport("127.0.0.1", server.getLocalPort(), audio, 0, 20, "");
            open.add(tcp::close);
            transport = tcp::send;
        }
        // reply is the assertion message, so a failure names the answer that gave the wrong
        // result.
        assertEquals(reply, expected, transport.send(callId, 64));
        assertArrayEquals(callId, received);
        return transport;
    }

    @Test
    public void successStartsReadingAndWhatComesBackIsDecoded() throws Exception {
        byte[] media = new byte[400];
        for (int i = 0; i < media.length; i++)
            media[i] = (byte) i;
        for (boolean secure : new boolean[]{false, true}) {
            Transport transport = connect(secure, "success", 1);
            assertEquals(1, transport.send(media, media.length));
            byte[] decoded = audio.next();
            // The echo may come back in several chunks, so only the first chunk is compared with
            // the start of what was sent.
            assertArrayEquals(Arrays.copyOf(media, decoded.length), decoded);
        }
        // tls is the TLS transport from the last loop pass. Its session must be TLSv1.2 even
        // though the JDK client's defaults include TLSv1.3.
        assertEquals("TLSv1.2", tls.socket.getSession().getProtocol());
    }

    @Test
    public void aMissingOrClosingCallAnswersMinusOne() throws Exception {
        for (boolean secure : new boolean[]{false, true})
            for (String reply : new String[]{"callnotfound", "404- Not found", "callunderclose"})
                connect(secure, reply, -1);
    }

    @Test
    public void anyOtherAnswerIsZero() throws Exception {
        for (boolean secure : new boolean[]{false, true})
            connect(secure, "busy", 0);
    }

    /** A server that closes without answering, or no server at all, fails the handshake and the sends. */
    @Test
    public void noAnswerOrNoServerIsAFailure() throws Exception {
        // With a null reply the server reads the handshake and then closes, so received still
        // matches but send answers 0.
        for (boolean secure : new boolean[]{false, true})
            connect(secure, null, 0);
        // Opened and closed at once, leaving a port where nothing listens. TCP is checked on a
        // media send, TLS on a handshake send.
        ServerSocket gone = server(false);
        gone.close();
        assertEquals(0, new TCPMediaTransport("127.0.0.1", gone.getLocalPort(), audio, 0, 20, "").send(new byte[400], 400));
        assertEquals(0, new SSLMediaTransport("127.0.0.1", gone.getLocalPort(), audio, 0, 20, "").send(callId, 64));
    }

    /** The server resets the connection after the first media: the reader ends instead of failing read after read. */
    @Test
    public void aResetConnectionEndsTheReader() throws Exception {
        for (boolean secure : new boolean[]{false, true}) {
            // A plain server even for TLS, so the thread can set linger on the raw socket under
            // the TLS layer.
            ServerSocket server = server(false);
            open.add(server);
            new Thread(() -> {
                try (Socket raw = server.accept()) {
                    // Layers TLS over the accepted socket without closing that socket when the TLS
                    // one closes. setUseClientMode(false) makes this end the server of the
                    // handshake.
                    Socket s = secure ? serverContext().getSocketFactory().createSocket(raw, null, 0, false) : raw;
                    if (secure)
                        ((SSLSocket) s).setUseClientMode(false);
                    new DataInputStream(s.getInputStream()).readFully(new byte[64]);
                    s.getOutputStream().write("success".getBytes());
                    s.getInputStream().read();
                    // Linger 0 makes the close send a reset instead of a normal end, which the
                    // client's reader sees as a failed read.
                    raw.setSoLinger(true, 0);
                } catch (Exception e) {
                    // the test fails on the client's side
                }
            }).start();
            Thread reader;
            if (secure) {
                SSLMediaTransport transport = new SSLMediaTransport("127.0.0.1", server.getLocalPort(), audio, 0, 20, "");
                assertEquals(1, transport.send(callId, 64));
                transport.send(new byte[400], 400);
                // Both transports are Threads that run the reader; join waits at most 5 s for it
                // to end.
                reader = transport;
            } else {
                TCPMediaTransport transport = new TCPMediaTransport("127.0.0.1", server.getLocalPort(), audio, 0, 20, "");
                assertEquals(1, transport.send(callId, 64));
                transport.send(new byte[400], 400);
                reader = transport;
            }
            reader.join(5000);
            assertFalse(reader.isAlive());
        }
    }

    /** TLS call media whose server answers "busy": after five tries the recorder ends without failing; stopped while trying, it ends too. */
    @Test
    public void theRecorderEndsWhenNoConnectionSucceedsOrTheCallStops() throws Exception {
        DataObject.getDataObjectInstance().setTcpPtime(10);
        DataObject.getDataObjectInstance().setOmsSockIncremrnt(1);
        UdpAudio.isMute = true;
        // Filled by the recorder thread's uncaught-exception handler, and it must stay empty over
        // both passes.
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        for (boolean stop : new boolean[]{false, true}) {
            ServerSocket server = server(true);
            open.add(server);
            // Six accepting threads answer "busy", one for each of the five tries plus one more.
            for (int i = 0; i < 6; i++)
                new Thread(() -> serve(server, "busy")).start();
            received = null;
            SSlAudio.callID = "42@127.0.0.1";
            SSlAudio media = new SSlAudio(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getLocalPort(), 4002, new Codecs.Map(18, Codecs.get(18)));
            media.startStream();
            media.recorderThread.setUncaughtExceptionHandler((t, e) -> failures.add(e));
            // When stopping, waits up to 5 s (500 sleeps of 10 ms) for a handshake to reach the
            // server, so stopStream falls inside the tries. Without stop, the loop does not run.
            for (int i = 0; stop && received == null && i < 500; i++)
                Thread.sleep(10);
            if (stop)
                media.stopStream();
            media.recorderThread.join(10000);
            assertFalse(media.recorderThread.isAlive());
        }
        assertTrue(failures.toString(), failures.isEmpty());
    }

    /** TLSv1.1 and TLSv1.2 replace the defaults (TLSv1.3 among them); the host's TLS keeps only what it still allows. */
    @Test
    public void tlsSocketsGetOnlyTls11AndTls12() throws Exception {
        // Backlog 3 holds the three client connections without any accept. No handshake runs,
        // since the enabled protocols are read from the socket before any data moves.
        try (ServerSocket server = new ServerSocket(0, 3, loopback)) {
            int port = server.getLocalPort();
            SSLSocketFactory plain = SSLContext.getDefault().getSocketFactory();
            TLSSocketFactory factory = new TLSSocketFactory(plain);
            try (SSLSocket defaults = (SSLSocket) plain.createSocket("127.0.0.1", port);
                 SSLSocket direct = (SSLSocket) factory.createSocket("127.0.0.1", port);
                 SSLSocket layered = (SSLSocket) factory.createSocket(new Socket(loopback, port), "127.0.0.1", port, true)) {
                // Baseline: the plain default factory enables TLSv1.3, so its absence below comes
                // from TLSSocketFactory.
                assertTrue(Arrays.asList(defaults.getEnabledProtocols()).contains("TLSv1.3"));
                for (SSLSocket socket : new SSLSocket[]{direct, layered}) {
                    List<String> enabled = Arrays.asList(socket.getEnabledProtocols());
                    // TLSv1.2 must be enabled, and nothing outside TLSv1.1 and TLSv1.2 may be.
                    // TLSv1.1 may be missing where the host's TLS disables it.
                    assertTrue(enabled.toString(), enabled.contains("TLSv1.2") && Arrays.asList("TLSv1.1", "TLSv1.2").containsAll(enabled));
                }
            }
        }
    }
}
