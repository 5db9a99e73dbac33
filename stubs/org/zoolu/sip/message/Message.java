// Stand-in for the SIP stack the app was built with, written from the app's calls: a SIP request
// or response (parse and print).
package org.zoolu.sip.message;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.StatusLine;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Message {
    String firstLine;
    final List<Header> headers = new ArrayList<>();
    String body = "";
    /** Where a received message came from, and so where a response to it goes. */
    InetSocketAddress remoteAddress;

    Message(String firstLine, InetSocketAddress remoteAddress) {
        this.firstLine = firstLine;
        this.remoteAddress = remoteAddress;
    }

    /** Parses one message; lines may end in CRLF or LF. Content-Length is recomputed on printing. */
    public Message(String text) {
        int end = text.indexOf("\r\n\r\n");
        int skip = 4;
        if (end < 0) {
            end = text.indexOf("\n\n");
            skip = 2;
        }
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r?\n");
        body = end < 0 ? "" : text.substring(end + skip);
        firstLine = lines[0].trim();
        if (!firstLine.startsWith("SIP/2.0 ") && !firstLine.endsWith(" SIP/2.0")) {
            throw new IllegalArgumentException("not a SIP message: " + firstLine);
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            String name = colon > 0 ? lines[i].substring(0, colon).trim() : "";
            if (colon > 0 && !name.equalsIgnoreCase("Content-Length")) {
                headers.add(new Header(name, lines[i].substring(colon + 1).trim()));
            }
        }
    }

    public boolean isRequest() {
        return !firstLine.startsWith("SIP/");
    }

    public String getMethod() {
        return firstLine.split(" ")[0];
    }

    public String getRequestUri() {
        return firstLine.split(" ")[1];
    }

    /** A response's status line; null for a request. */
    public StatusLine getStatusLine() {
        if (isRequest()) {
            return null;
        }
        String[] parts = firstLine.split(" ", 3);
        return new StatusLine(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
    }

    /** The first header of that name (any case), or null. */
    public Header getHeader(String name) {
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    public boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    /** Adds the header above all others (top) or below them. */
    public void addHeader(Header header, boolean top) {
        headers.add(top ? 0 : headers.size(), header);
    }

    /** Replaces the first header of that name, or adds it below the others. */
    public void setHeader(Header header) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getName().equalsIgnoreCase(header.getName())) {
                headers.set(i, header);
                return;
            }
        }
        addHeader(header, false);
    }

    public String getCallId() {
        return getHeader("Call-ID").getValue();
    }

    public long getCSeq() {
        return Long.parseLong(getHeader("CSeq").getValue().split("\\s+")[0]);
    }

    public String getCSeqMethod() {
        return getHeader("CSeq").getValue().split("\\s+")[1];
    }

    /** The top Via's branch, which names the transaction. */
    public String getBranch() {
        Header via = getHeader("Via");
        return via == null ? null : via.getParameter("branch");
    }

    public String getBody() {
        return body;
    }

    public void setBody(String contentType, String body) {
        setHeader(new Header("Content-Type", contentType));
        this.body = body;
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(firstLine).append("\r\n");
        for (Header h : headers) {
            text.append(h).append("\r\n");
        }
        text.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        return text.append(body).toString();
    }
}
