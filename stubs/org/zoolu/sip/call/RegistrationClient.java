// Stand-in for the SIP stack the app was built with, written from the app's calls: REGISTER, with
// digest authentication on 401/407, renewed in its own thread until halt. Each REGISTER carries
// the setOpcode values as "opcode", "tag" and "setid" headers. Unregistering (Expires 0) reports
// nothing to the listener.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.authentication.DigestAuthentication;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class RegistrationClient implements TransactionClientListener {
    final SipProvider provider;
    final SipURL registrar;
    final NameAddress target;
    final NameAddress contact;
    final String user;
    final String passwd;
    final RegistrationClientListener listener;
    final String callId = MessageFactory.random();
    final String fromTag = MessageFactory.random();
    long cseq;
    Header[] opcodeHeaders = new Header[0];
    boolean halted;

    /** realm is taken from the challenge. */
    public RegistrationClient(SipProvider provider, SipURL registrar, NameAddress target, NameAddress contact, String user, String realm, String passwd, RegistrationClientListener listener) {
        this.provider = provider;
        this.registrar = registrar;
        this.target = target;
        this.contact = contact;
        this.user = user;
        this.passwd = passwd;
        this.listener = listener;
    }

    public void setOpcode(String opcode, String tag, String setid) {
        opcodeHeaders = new Header[]{new Header("opcode", opcode), new Header("tag", tag), new Header("setid", setid)};
    }

    /** Registers for expires seconds now and again every renew seconds, until halt. */
    public void loopRegister(final int expires, final int renew) {
        Thread loop = new Thread(() -> {
            synchronized (this) {
                while (!halted) {
                    register(expires, null);
                    try {
                        wait(renew * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "RegistrationClient");
        loop.setDaemon(true);
        loop.start();
    }

    public synchronized void halt() {
        halted = true;
        notifyAll();
    }

    public void unregister() {
        register(0, null);
    }

    /** Sends one REGISTER; with a challenge, it carries the answer to it. */
    synchronized void register(int expires, Message challenge) {
        String uri = registrar.toString();
        Message m = MessageFactory.createRequest(provider, "REGISTER", uri, target.toString(), target + ";tag=" + fromTag, callId, ++cseq);
        m.addHeader(new Header("Contact", contact.toString()), false);
        m.addHeader(new Header("Expires", String.valueOf(expires)), false);
        for (Header h : opcodeHeaders) {
            m.addHeader(h, false);
        }
        if (challenge != null) {
            m.addHeader(DigestAuthentication.authorization(challenge, "REGISTER", uri, user, passwd), false);
        }
        new TransactionClient(provider, m, this).request();
    }

    static int expires(TransactionClient tc) {
        return Integer.parseInt(tc.getRequestMessage().getHeader("Expires").getValue());
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
    }

    @Override
    public void onTransSuccessResponse(TransactionClient tc, Message resp) {
        if (expires(tc) > 0) {
            listener.onRegistrationSuccess(this, target, contact, resp.getStatusLine().getCode() + " " + resp.getStatusLine().getReason(), resp);
        }
    }

    @Override
    public void onTransFailureResponse(TransactionClient tc, Message resp) {
        int code = resp.getStatusLine().getCode();
        Message req = tc.getRequestMessage();
        if ((code == 401 || code == 407) && passwd != null && !req.hasHeader("Authorization") && !req.hasHeader("Proxy-Authorization")) {
            register(expires(tc), resp);
        } else if (expires(tc) > 0) {
            listener.onRegistrationFailure(this, target, contact, code + " " + resp.getStatusLine().getReason());
        }
    }

    @Override
    public void onTransTimeout(TransactionClient tc) {
        if (expires(tc) > 0) {
            listener.onRegistrationFailure(this, target, contact, "Timeout");
        }
    }
}
