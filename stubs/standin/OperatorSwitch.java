/*
 * Stand-in for the operator's SIP switch and its media servers, which can't be had: one operator
 * code, one account and the numbers it is told to answer or refuse. It binds on 127.0.0.1 only
 * (ephemeral ports: SIP over UDP, a UDP media echo, a TLS media end) and answers to the address a
 * packet came from; its own addresses (Contact, SDP, the fetch answer's hosts) are 127.0.0.1.
 *
 * - OPCODE to sip:<its code>@...: 200 with out, bal, si, hd, ft, dp, ptime (the OMS settings
 *   JSON), outreg and btype headers, the hosts being this switch; another code: 404.
 * - REGISTER: 401 digest challenge (realm "standin", qop auth), then 200 OK with a Balance header
 *   for the account's user and password, else 403 Forbidden.
 * - BALANCE: 200 with a "balance" header holding the account's balance.
 *   Both give the balance as it stands at the time, read from the supplier it was built with (the
 *   HTTP API stand-in's account, so that a transfer or a recharge shows).
 * - INVITE: an answered number gets 180 then, 200 ms later, 200 with SDP (127.0.0.1, the UDP echo
 *   port, or the TLS media port when the "mparam" header holds "+tr"; the first codec of the
 *   offer, or G.729 (18) for a TLS call that offers it); a refused number its status and reason;
 *   any other number 404. BYE ends the call, CANCEL of a ringing call gives 487. A retransmitted
 *   request gets the last answer again.
 * - TLS media: reads the 64-byte "call_id: <Call-ID>" block, writes "success" when that call is up
 *   (else "callnotfound" and closes), then echoes what it reads.
 * - requests(): the text of each SIP request received, and "TLS <block> <answer>" for each TLS
 *   media handshake, in order.
 *
 * TLS trust: the TLS end's key and certificate (CN and IP SAN 127.0.0.1) are made once per JVM by
 * the JDK's keytool in a temporary folder. trustStore() is a PKCS12 store (password "standin")
 * holding that certificate as a trusted entry. The app's SSLMediaTransport (SSLContext "TLS",
 * default TrustManagerFactory initialised with a null KeyStore) trusts it when the JVM has
 *   javax.net.ssl.trustStore=<trustStore()> and javax.net.ssl.trustStorePassword=standin
 * set (by -D options, or System.setProperty in the test before the call). Under Robolectric 4.18.1
 * Conscrypt is the first security provider and serves both ends; its trust manager reads these
 * properties at each TrustManagerFactory.init, so no @ConscryptMode is needed, and a test may set
 * them after another test set other values. Without them the handshake fails ("Trust anchor for
 * certification path not found"). The TLS end uses the default providers on purpose: with
 * Conscrypt installed, the JDK's own TLS (SunJSSE) fails to initialise, for the whole JVM.
 */
package standin;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.MediaField;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.authentication.DigestAuthentication;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class OperatorSwitch implements Closeable {
    static final char[] PASSWORD = "standin".toCharArray();
    static final String DEFAULT_OMS = "{\"wifi\":\"udp:001:nnrrsg:16\",\"data\":\"udp:001:nnrrsg:16\",\"values\":\"11,11\",\"tcpptime\":\"10\","
            + "\"tcpSockInc\":\"1\",\"udpPortCount\":\"60\",\"spPortCount\":\"50\",\"isstun\":\"false\",\"isvad\":\"false\",\"tcpPortCount\":\"100\"}";
    static File keyDir;

    final String opcode;
    final String user;
    final String password;
    final Supplier<String> balance;
    volatile String oms = DEFAULT_OMS;
    final Set<String> answered = ConcurrentHashMap.newKeySet();
    /** number -> "<status> <reason>" */
    final Map<String, String> refused = new ConcurrentHashMap<>();
    final SSLServerSocket tls;
    final DatagramSocket sip;
    final DatagramSocket echo;
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final Set<String> nonces = ConcurrentHashMap.newKeySet();
    /** Call-IDs of answered calls not yet ended. */
    final Set<String> calls = ConcurrentHashMap.newKeySet();
    /** Call-ID -> INVITE that rang and is not yet answered. */
    final Map<String, Message> ringing = new ConcurrentHashMap<>();
    /** "<branch> <method>" -> last answer, sent again to a retransmission. */
    final Map<String, Message> answers = Collections.synchronizedMap(new LinkedHashMap<String, Message>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Message> eldest) {
            return size() > 500;
        }
    });
    final Set<Socket> mediaSockets = ConcurrentHashMap.newKeySet();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OperatorSwitch timer");
        t.setDaemon(true);
        return t;
    });

    public OperatorSwitch(String opcode, String user, String password, Supplier<String> balance) throws IOException {
        this.opcode = opcode;
        this.user = user;
        this.password = password;
        this.balance = balance;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tls = (SSLServerSocket) serverContext().getServerSocketFactory().createServerSocket(0, 50, loopback);
        sip = new DatagramSocket(new InetSocketAddress(loopback, 0));
        echo = new DatagramSocket(new InetSocketAddress(loopback, 0));
        start("sip", this::serveSip);
        start("echo", this::serveEcho);
        start("tls", this::serveTls);
    }

    public OperatorSwitch answer(String number) {
        refused.remove(number);
        answered.add(number);
        return this;
    }

    public OperatorSwitch refuse(String number, int status, String reason) {
        answered.remove(number);
        refused.put(number, status + " " + reason);
        return this;
    }

    public OperatorSwitch omsSettings(String json) {
        oms = json;
        return this;
    }

    public String address() {
        return "127.0.0.1:" + sip.getLocalPort();
    }

    public String trustStore() {
        return new File(keyDir, "trust.p12").getPath();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        timer.shutdownNow();
        sip.close();
        echo.close();
        try {
            tls.close();
            for (Socket s : mediaSockets) {
                s.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    static void start(String name, Runnable task) {
        Thread t = new Thread(task, "OperatorSwitch " + name);
        t.setDaemon(true);
        t.start();
    }

    void serveSip() {
        byte[] buffer = new byte[65535];
        while (!sip.isClosed()) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                sip.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                Message req = new Message(text);
                if (req.isRequest()) {
                    requests.add(text);
                    req.setRemoteAddress((InetSocketAddress) p.getSocketAddress());
                    handle(req);
                }
            } catch (IOException | RuntimeException e) {
                // not a SIP request, or closed
            }
        }
    }

    void handle(Message req) {
        String method = req.getMethod();
        Message last = answers.get(req.getBranch() + " " + method);
        if (last != null) {
            send(req, last);
            return;
        }
        String here = address();
        String to = new SipURL(req.getRequestUri()).getUserName();
        if (method.equals("OPCODE") && opcode.equals(to)) {
            respond(req, 200, "OK", "out", here, "bal", "http://" + here + "/balance", "si", here, "hd", "Stand-in header",
                    "ft", "Stand-in footer", "dp", "100", "ptime", oms, "outreg", here, "btype", "udp");
        } else if (method.equals("OPCODE")) {
            respond(req, 404, "Not Found");
        } else if (method.equals("REGISTER")) {
            register(req);
        } else if (method.equals("BALANCE")) {
            respond(req, 200, "OK", "balance", balance.get());
        } else if (method.equals("INVITE")) {
            invite(req, to, here);
        } else if (method.equals("CANCEL")) {
            respond(req, 200, "OK");
            Message invite = ringing.remove(req.getCallId());
            if (invite != null) {
                respond(invite, 487, "Request Terminated");
            }
        } else if (method.equals("BYE")) {
            calls.remove(req.getCallId());
            respond(req, 200, "OK");
        } else if (method.equals("INFO")) {
            respond(req, 200, "OK");
        } else if (!method.equals("ACK")) {
            respond(req, 501, "Not Implemented");
        }
    }

    void register(Message req) {
        Header auth = req.getHeader("Authorization");
        if (auth == null) {
            String nonce = MessageFactory.random();
            nonces.add(nonce);
            respond(req, 401, "Unauthorized", "WWW-Authenticate", "Digest realm=\"standin\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5");
            return;
        }
        Map<String, String> a = DigestAuthentication.params(auth.getValue());
        boolean ok = user.equals(new NameAddress(req.getHeader("To").getValue()).getAddress().getUserName())
                && user.equals(a.get("username")) && "standin".equals(a.get("realm")) && nonces.remove(a.get("nonce"))
                && DigestAuthentication.response(user, "standin", password, "REGISTER", a.get("uri"), a.get("nonce"), a.get("nc"), a.get("cnonce"), a.get("qop")).equals(a.get("response"));
        if (ok) {
            respond(req, 200, "OK", "Contact", req.getHeader("Contact").getValue(), "Expires", req.getHeader("Expires").getValue(), "Balance", balance.get());
        } else {
            respond(req, 403, "Forbidden");
        }
    }

    void invite(final Message req, String number, String here) {
        String refusal = refused.get(number);
        if (refusal != null) {
            int space = refusal.indexOf(' ');
            respond(req, Integer.parseInt(refusal.substring(0, space)), refusal.substring(space + 1));
        } else if (!answered.contains(number)) {
            respond(req, 404, "Not Found");
        } else {
            final String contact = "<sip:" + number + "@" + here + ">";
            respond(req, 180, "Ringing", "Contact", contact);
            ringing.put(req.getCallId(), req);
            timer.schedule(() -> {
                if (ringing.remove(req.getCallId()) != null) {
                    calls.add(req.getCallId());
                    Message ok = reply(req, 200, "OK", "Contact", contact);
                    ok.setBody("application/sdp", answerSdp(req));
                    send(req, ok);
                }
            }, 200, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 127.0.0.1 and a media port, with the offer's first codec (G.729 for a TLS call that offers
     * it) and its telephone-event (101).
     */
    String answerSdp(Message invite) {
        MediaDescriptor audio = new SessionDescriptor(invite.getBody()).getMediaDescriptor("audio");
        Header mparam = invite.getHeader("mparam");
        boolean overTls = mparam != null && mparam.getValue().contains("+tr");
        List<String> offer = audio.getMedia().getFormatList();
        String codec = overTls && offer.contains("18") ? "18" : offer.get(0);
        Vector<String> formats = new Vector<>();
        for (String f : offer) {
            if (f.equals("101") || f.equals(codec)) {
                formats.add(f);
            }
        }
        Vector<AttributeField> attributes = new Vector<>();
        for (AttributeField a : audio.getAttributes()) {
            if (a.getAttributeValue() != null && formats.contains(a.getAttributeValue().split(" ")[0])) {
                attributes.add(a);
            }
        }
        int port = overTls ? tls.getLocalPort() : echo.getLocalPort();
        return new SessionDescriptor("standin", "127.0.0.1").addMedia(new MediaField("audio", port, 0, "RTP/AVP", formats), attributes).toString();
    }

    Message reply(Message req, int code, String reason, String... namesAndValues) {
        Message resp = MessageFactory.createResponse(req, code, reason, "sw" + Integer.toHexString(req.getCallId().hashCode()));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            resp.addHeader(new Header(namesAndValues[i], namesAndValues[i + 1]), false);
        }
        return resp;
    }

    void respond(Message req, int code, String reason, String... namesAndValues) {
        send(req, reply(req, code, reason, namesAndValues));
    }

    void send(Message req, Message resp) {
        answers.put(req.getBranch() + " " + req.getMethod(), resp);
        byte[] data = resp.toString().getBytes(StandardCharsets.UTF_8);
        try {
            sip.send(new DatagramPacket(data, data.length, req.getRemoteAddress()));
        } catch (IOException e) {
            // lost; the client retransmits
        }
    }

    void serveEcho() {
        byte[] buffer = new byte[65535];
        while (!echo.isClosed()) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                echo.receive(p);
                echo.send(p);
            } catch (IOException e) {
                // closed
            }
        }
    }

    void serveTls() {
        while (!tls.isClosed()) {
            try {
                final Socket s = tls.accept();
                mediaSockets.add(s);
                start("tls media", () -> media(s));
            } catch (IOException e) {
                // closed, or a failed handshake
            }
        }
    }

    void media(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] block = new byte[64];
            in.readFully(block);
            String id = new String(block, StandardCharsets.US_ASCII).replace("\0", "").trim();
            boolean up = id.startsWith("call_id:") && calls.contains(id.substring(8).trim());
            String answer = up ? "success" : "callnotfound";
            requests.add("TLS " + id + " " + answer);
            out.write(answer.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            byte[] buffer = new byte[4096];
            for (int n; up && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            mediaSockets.remove(s);
        }
    }

    static SSLContext serverContext() throws IOException {
        try (InputStream in = new FileInputStream(new File(keys(), "key.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The folder with key.p12 (key and certificate) and trust.p12 (the certificate), made once. */
    static synchronized File keys() throws IOException {
        if (keyDir == null) {
            File dir = Files.createTempDirectory("standin-tls").toFile();
            dir.deleteOnExit();
            String key = new File(dir, "key.p12").getPath();
            String cert = new File(dir, "cert.der").getPath();
            String trust = new File(dir, "trust.p12").getPath();
            keytool("-genkeypair", "-keystore", key, "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1");
            keytool("-exportcert", "-keystore", key, "-alias", "standin", "-file", cert);
            keytool("-importcert", "-noprompt", "-keystore", trust, "-alias", "standin", "-file", cert);
            for (String f : new String[]{key, cert, trust}) {
                new File(f).deleteOnExit();
            }
            keyDir = dir;
        }
        return keyDir;
    }

    static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", "standin"));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = p.getInputStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
            if (p.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
