// Stand-in for the SIP stack the app was built with, written from the app's calls: one outgoing
// call (INVITE, ACK, CANCEL, BYE, INFO) and its events. No caller creates a CallWatcher, so no
// call is incoming: accept only sets the local session descriptor, and refuse drops the call as
// hangup does.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.authentication.DigestAuthentication;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class Call implements TransactionClientListener, SipProvider.Listener {
    static final int IDLE = 0, OUTGOING = 1, ACTIVE = 2, CLOSED = 3;
    final SipProvider provider;
    final String user;
    final String passwd;
    final CallListenerAdapter listener;
    int state = IDLE;
    Message invite;
    volatile TransactionClient inviteTc;
    volatile TransactionClient byeTc;
    String localSdp;
    String remoteSdp;
    /** The To of the 2xx (remote tag included) and its Contact: where in-call requests go. */
    String remoteTo;
    String remoteTarget;
    long cseq;

    Call(SipProvider provider, String user, String passwd, CallListenerAdapter listener) {
        this.provider = provider;
        this.user = user;
        this.passwd = passwd;
        this.listener = listener;
    }

    public synchronized void call(Message invite) {
        this.invite = invite;
        cseq = invite.getCSeq();
        localSdp = invite.getBody();
        state = OUTGOING;
        provider.addListener(invite.getCallId(), this);
        inviteTc = new TransactionClient(provider, invite, this);
        inviteTc.request();
    }

    public synchronized void accept(String sdp) {
        localSdp = sdp;
    }

    /** Cancels a call not yet answered, or ends an answered one with BYE. */
    public synchronized void hangup() {
        if (state == OUTGOING) {
            Message cancel = request("CANCEL", invite.getRequestUri(), invite.getHeader("To").getValue(), invite.getCSeq());
            cancel.setHeader(invite.getHeader("Via"));
            new TransactionClient(provider, cancel, this).request();
        } else if (state == ACTIVE) {
            byeTc = new TransactionClient(provider, request("BYE", remoteTarget, remoteTo, ++cseq), this);
            byeTc.request();
        }
        state = CLOSED;
    }

    public void refuse() {
        hangup();
    }

    /** Sends a DTMF digit (application/dtmf-relay) in an answered call. */
    public synchronized void info(char signal, int duration) {
        if (state == ACTIVE) {
            Message info = request("INFO", remoteTarget, remoteTo, ++cseq);
            info.setBody("application/dtmf-relay", "Signal=" + signal + "\r\nDuration=" + duration + "\r\n");
            new TransactionClient(provider, info, this).request();
        }
    }

    Message request(String method, String uri, String to, long number) {
        return MessageFactory.createRequest(provider, method, uri, to, invite.getHeader("From").getValue(), invite.getCallId(), number);
    }

    public String getCallId() {
        return invite.getCallId();
    }

    public String getLocalSessionDescriptor() {
        return localSdp;
    }

    public String getRemoteSessionDescriptor() {
        return remoteSdp;
    }

    public synchronized boolean isActive() {
        return state == ACTIVE;
    }

    public boolean isIncoming() {
        return false;
    }

    public synchronized boolean isOutgoing() {
        return state == OUTGOING;
    }

    synchronized void close() {
        state = CLOSED;
        provider.removeListener(invite.getCallId());
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
        int code = resp.getStatusLine().getCode();
        if (tc != inviteTc || !isOutgoing()) {
            return;
        }
        if (code == 180) {
            listener.onCallRinging(this, resp);
        } else if (code == 183) {
            if (!resp.getBody().isEmpty()) {
                remoteSdp = resp.getBody();
            }
            listener.onCallProgress(this, resp);
        }
    }

    @Override
    public void onTransSuccessResponse(TransactionClient tc, Message resp) {
        if (tc == byeTc) {
            close();
            listener.onCallClosed(this, resp);
        } else if (tc == inviteTc) {
            boolean dropped;
            synchronized (this) {
                remoteSdp = resp.getBody();
                remoteTo = resp.getHeader("To").getValue();
                remoteTarget = resp.hasHeader("Contact") ? new NameAddress(resp.getHeader("Contact").getValue()).getAddress().toString() : invite.getRequestUri();
                provider.send(request("ACK", remoteTarget, remoteTo, invite.getCSeq()));
                // hung up while the 2xx was on its way: end the call it set up
                dropped = state == CLOSED;
                state = ACTIVE;
            }
            if (dropped) {
                hangup();
            } else {
                listener.onCallAccepted(this, remoteSdp, resp);
            }
        }
    }

    @Override
    public void onTransFailureResponse(TransactionClient tc, Message resp) {
        int code = resp.getStatusLine().getCode();
        if (tc == byeTc) {
            close();
            listener.onCallClosed(this, resp);
        } else if (tc == inviteTc) {
            synchronized (this) {
                boolean challenged = invite.hasHeader("Authorization") || invite.hasHeader("Proxy-Authorization");
                if ((code == 401 || code == 407) && passwd != null && !challenged && state == OUTGOING) {
                    invite = new Message(invite.toString());
                    invite.setHeader(provider.newVia());
                    invite.setHeader(new Header("CSeq", ++cseq + " INVITE"));
                    invite.addHeader(DigestAuthentication.authorization(resp, "INVITE", invite.getRequestUri(), user, passwd), false);
                    inviteTc = new TransactionClient(provider, invite, this);
                    inviteTc.request();
                    return;
                }
            }
            close();
            listener.onCallRefused(this, resp.getStatusLine().getReason(), resp);
        }
    }

    @Override
    public void onTransTimeout(TransactionClient tc) {
        if (tc == inviteTc || tc == byeTc) {
            close();
            listener.onCallClosed(this, null);
        }
    }

    /** Requests from the remote end within this call. */
    @Override
    public void onReceivedMessage(SipProvider provider, Message req) {
        String method = req.getMethod();
        if (method.equals("ACK")) {
            return;
        }
        // Every request except ACK, a re-INVITE included, gets a 200 OK with no body in this stub,
        // and only BYE and CANCEL reach the listener. The zoolu stack instead hands a re-INVITE to
        // the listener as a call modification.
        provider.send(MessageFactory.createResponse(req, 200, "OK", null));
        if (method.equals("BYE")) {
            close();
            listener.onCallBye(this, req);
        } else if (method.equals("CANCEL")) {
            close();
            listener.onCallCancel(this, req);
        }
    }
}
