// Stand-in for the SIP stack the app was built with, written from the app's calls: a sip: URL.
package org.zoolu.sip.address;

public class SipURL {
    String user;
    String host;
    int port = -1;

    /** "host[:port]" or "user@host[:port]", with or without "sip:"; URL parameters are dropped. */
    public SipURL(String url) {
        String s = url.trim();
        if (s.regionMatches(true, 0, "sip:", 0, 4)) {
            s = s.substring(4);
        }
        int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi);
        }
        int at = s.indexOf('@');
        if (at >= 0) {
            user = s.substring(0, at);
            s = s.substring(at + 1);
        }
        int colon = s.indexOf(':');
        host = colon < 0 ? s : s.substring(0, colon);
        if (colon >= 0) {
            port = Integer.parseInt(s.substring(colon + 1));
        }
    }

    public SipURL(String user, String hostPort) {
        this(user + "@" + hostPort);
    }

    public String getUserName() {
        return user;
    }

    public String getHost() {
        return host;
    }

    /** The port, 5060 when the URL names none. */
    public int getPort() {
        return port < 0 ? 5060 : port;
    }

    @Override
    public String toString() {
        return "sip:" + (user == null ? "" : user + "@") + host + (port < 0 ? "" : ":" + port);
    }
}
