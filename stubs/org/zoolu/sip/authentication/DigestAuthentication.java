// Stand-in for the SIP stack the app was built with, written from the app's calls: HTTP digest
// (MD5, with or without qop=auth) answering a 401 or 407 challenge.
package org.zoolu.sip.authentication;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigestAuthentication {
    static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)");

    /** The Authorization (or Proxy-Authorization for a 407) header answering the challenge. */
    public static Header authorization(Message challenge, String method, String uri, String user, String passwd) {
        boolean proxy = challenge.getStatusLine().getCode() == 407;
        Map<String, String> c = params(challenge.getHeader(proxy ? "Proxy-Authenticate" : "WWW-Authenticate").getValue());
        String realm = c.get("realm");
        String nonce = c.get("nonce");
        // A challenge offering qop="auth-int", alone or beside "auth", is answered with plain
        // qop=auth in this stub, so the body never enters HA2. The zoolu stack instead hashes the
        // message body into HA2 for auth-int.
        String qop = c.get("qop") != null && c.get("qop").contains("auth") ? "auth" : null;
        String cnonce = qop == null ? null : MessageFactory.random();
        String value = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", algorithm=MD5"
                + (qop == null ? "" : ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"")
                + ", response=\"" + response(user, realm, passwd, method, uri, nonce, "00000001", cnonce, qop) + "\""
                + (c.get("opaque") == null ? "" : ", opaque=\"" + c.get("opaque") + "\"");
        return new Header(proxy ? "Proxy-Authorization" : "Authorization", value);
    }

    /** The request-digest: MD5 of HA1:nonce[:nc:cnonce:qop]:HA2. */
    public static String response(String user, String realm, String passwd, String method, String uri, String nonce, String nc, String cnonce, String qop) {
        String ha1 = md5(user + ":" + realm + ":" + passwd);
        String ha2 = md5(method + ":" + uri);
        return md5(ha1 + ":" + nonce + ":" + (qop == null ? "" : nc + ":" + cnonce + ":" + qop + ":") + ha2);
    }

    /** The name=value and name="value" pairs of a digest header value. */
    public static Map<String, String> params(String value) {
        Map<String, String> params = new HashMap<>();
        Matcher m = PARAM.matcher(value);
        while (m.find()) {
            params.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        }
        return params;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
