// Stand-in for the SIP stack the app was built with, written from the app's calls: builds requests
// and responses.
package org.zoolu.sip.message;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.provider.SipProvider;

import java.security.SecureRandom;

public class MessageFactory {
    static final SecureRandom RANDOM = new SecureRandom();

    /** A request of any method outside a dialog, e.g. OPCODE or BALANCE, to the "to" address. */
    public static Message createMessageRequest(SipProvider provider, NameAddress to, NameAddress from, String method, String contentType, String body) {
        Message m = createRequest(provider, method, to.getAddress().toString(), to.toString(), from + ";tag=" + random(), random(), 1);
        m.setBody(contentType, body);
        return m;
    }

    public static Message createInviteRequest(SipProvider provider, SipURL requestUri, NameAddress to, NameAddress from, NameAddress contact, String sdp) {
        Message m = createRequest(provider, "INVITE", requestUri.toString(), to.toString(), from + ";tag=" + random(), random(), 1);
        m.addHeader(new Header("Contact", contact.toString()), false);
        m.setBody("application/sdp", sdp);
        return m;
    }

    /** A request with a new Via branch; to and from are whole header values (tags included). */
    public static Message createRequest(SipProvider provider, String method, String uri, String to, String from, String callId, long cseq) {
        Message m = new Message(method + " " + uri + " SIP/2.0", null);
        m.addHeader(provider.newVia(), false);
        m.addHeader(new Header("Max-Forwards", "70"), false);
        m.addHeader(new Header("To", to), false);
        m.addHeader(new Header("From", from), false);
        m.addHeader(new Header("Call-ID", callId), false);
        m.addHeader(new Header("CSeq", cseq + " " + method), false);
        return m;
    }

    /** A response that goes back where the request came from; toTag is added to a To that has none. */
    public static Message createResponse(Message request, int code, String reason, String toTag) {
        Message m = new Message("SIP/2.0 " + code + " " + reason, request.remoteAddress);
        for (Header h : request.headers) {
            if (h.getName().equalsIgnoreCase("Via")) {
                m.headers.add(h);
            }
        }
        Header to = request.getHeader("To");
        m.addHeader(toTag == null || to.getParameter("tag") != null ? to : new Header("To", to.getValue() + ";tag=" + toTag), false);
        m.addHeader(request.getHeader("From"), false);
        m.addHeader(request.getHeader("Call-ID"), false);
        m.addHeader(request.getHeader("CSeq"), false);
        return m;
    }

    /** Random text for tags, branches and Call-IDs. */
    public static String random() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }
}
