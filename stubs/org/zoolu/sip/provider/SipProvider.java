// Stand-in for the SIP stack the app was built with, written from the app's calls: SIP over UDP on
// one socket bound to the wildcard address. Requests go to the outbound proxy, or to the request
// URI's host when there is none; responses go back where the request came from.
package org.zoolu.sip.provider;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class SipProvider {
    /** Gets the messages of one client transaction (key: branch and method) or one call (key: Call-ID). */
    public interface Listener {
        void onReceivedMessage(SipProvider provider, Message message);
    }

    final String viaAddress;
    final DatagramSocket socket;
    final Map<String, Listener> listeners = new ConcurrentHashMap<>();
    final Timer timer = new Timer("SipProvider timer", true);
    volatile boolean halted;
    SipURL outboundProxy;
    /** Kept as given; only UDP is sent, since no caller sends anything else. */
    String defaultTransport = "udp";

    /** viaAddress is only written into Via and Contact; a port in use gives an ephemeral one. */
    public SipProvider(String viaAddress, int port) {
        this.viaAddress = viaAddress;
        DatagramSocket s;
        try {
            s = new DatagramSocket(port);
        } catch (SocketException e) {
            try {
                s = new DatagramSocket(0);
            } catch (SocketException e2) {
                throw new IllegalStateException(e2);
            }
        }
        socket = s;
        Thread receiver = new Thread(this::receive, "SipProvider " + s.getLocalPort());
        receiver.setDaemon(true);
        receiver.start();
    }

    public void setOutboundProxy(SipURL proxy) {
        outboundProxy = proxy;
    }

    public void setDefaultTransport(String transport) {
        defaultTransport = transport;
    }

    public String getContactAddress(String user) {
        return "sip:" + user + "@" + viaAddress + ":" + socket.getLocalPort();
    }

    public Header newVia() {
        return new Header("Via", "SIP/2.0/UDP " + viaAddress + ":" + socket.getLocalPort() + ";rport;branch=z9hG4bK" + MessageFactory.random());
    }

    public void addListener(String key, Listener listener) {
        listeners.put(key, listener);
    }

    public void removeListener(String key) {
        listeners.remove(key);
    }

    /** Runs the task once after the delay on this provider's timer thread; nothing once halted. */
    public synchronized TimerTask schedule(long delay, final Runnable task) {
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };
        if (!halted) {
            timer.schedule(t, delay);
        }
        return t;
    }

    public void send(Message m) {
        InetSocketAddress to = m.getRemoteAddress();
        if (m.isRequest()) {
            SipURL target = outboundProxy != null ? outboundProxy : new SipURL(m.getRequestUri());
            to = new InetSocketAddress(target.getHost(), target.getPort());
        }
        if (to == null || to.isUnresolved() || halted) {
            return;
        }
        byte[] data = m.toString().getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            // lost, as any datagram may be: the transaction retransmits or times out
        }
    }

    void receive() {
        byte[] buffer = new byte[65535];
        while (!halted) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(p);
                Message m = new Message(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                m.setRemoteAddress((InetSocketAddress) p.getSocketAddress());
                Listener l = listeners.get(m.isRequest() ? m.getCallId() : m.getBranch() + " " + m.getCSeqMethod());
                if (l != null) {
                    l.onReceivedMessage(this, m);
                }
            } catch (IOException e) {
                // closed by halt, or nothing to read
            } catch (RuntimeException | Error e) {
                // a malformed message, or a listener that failed: the next message still comes
                e.printStackTrace();
            }
        }
    }

    /** Closes the socket and stops every timer; later sends do nothing. */
    public synchronized void halt() {
        halted = true;
        timer.cancel();
        socket.close();
        listeners.clear();
    }
}
