// Stand-in for the SIP stack the app was built with, written from the app's calls: one request and
// its answers. The request is sent again after 0.5 s, 1 s, 2 s, then every 4 s until an answer
// comes; with no final answer after Long.getLong("zoolu.transaction_timeout", 32000) ms it ends in
// onTransTimeout (an INVITE that got a provisional answer waits for its final one). A failure
// answer to an INVITE is acknowledged here; a 2xx is the call's to acknowledge.
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;

import java.util.TimerTask;

public class TransactionClient implements SipProvider.Listener {
    final SipProvider provider;
    final Message request;
    final TransactionClientListener listener;
    final String key;
    TimerTask retransmission;
    TimerTask timeout;
    boolean ended;

    public TransactionClient(SipProvider provider, Message request, TransactionClientListener listener) {
        this.provider = provider;
        this.request = request;
        this.listener = listener;
        key = request.getBranch() + " " + request.getMethod();
    }

    public Message getRequestMessage() {
        return request;
    }

    public synchronized void request() {
        provider.addListener(key, this);
        provider.send(request);
        retransmit(500);
        timeout = provider.schedule(Long.getLong("zoolu.transaction_timeout", 32000), () -> {
            if (end()) {
                listener.onTransTimeout(this);
            }
        });
    }

    synchronized void retransmit(final long delay) {
        retransmission = provider.schedule(delay, () -> {
            synchronized (this) {
                if (!ended) {
                    provider.send(request);
                    retransmit(Math.min(delay * 2, 4000));
                }
            }
        });
    }

    /** True only for the first caller: the transaction is over and gets no more messages. */
    synchronized boolean end() {
        if (ended) {
            return false;
        }
        ended = true;
        retransmission.cancel();
        timeout.cancel();
        provider.removeListener(key);
        return true;
    }

    @Override
    public void onReceivedMessage(SipProvider provider, Message resp) {
        int code = resp.getStatusLine().getCode();
        boolean invite = request.getMethod().equals("INVITE");
        if (code < 200) {
            synchronized (this) {
                if (ended) {
                    return;
                }
                retransmission.cancel();
                if (invite) {
                    timeout.cancel();
                }
            }
            listener.onTransProvisionalResponse(this, resp);
            return;
        }
        if (!end()) {
            return;
        }
        if (invite && code >= 300) {
            Message ack = MessageFactory.createRequest(provider, "ACK", request.getRequestUri(), resp.getHeader("To").getValue(),
                    request.getHeader("From").getValue(), request.getCallId(), request.getCSeq());
            ack.setHeader(request.getHeader("Via"));
            provider.send(ack);
        }
        if (code < 300) {
            listener.onTransSuccessResponse(this, resp);
        } else {
            listener.onTransFailureResponse(this, resp);
        }
    }
}
