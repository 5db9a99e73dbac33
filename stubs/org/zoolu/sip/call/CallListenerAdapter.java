// Stand-in for the SIP stack the app was built with, written from the app's calls: the events of a
// call, each doing nothing until overridden.
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;

public abstract class CallListenerAdapter {
    /** 180 to our INVITE. */
    public void onCallRinging(Call call, Message resp) {
    }

    /** 183 to our INVITE. */
    public void onCallProgress(Call call, Message resp) {
    }

    /** 2xx to our INVITE (already acknowledged); sdp is the remote session descriptor. */
    public void onCallAccepted(Call call, String sdp, Message resp) {
    }

    /** A final answer of 300 or more to our INVITE. */
    public void onCallRefused(Call call, String reason, Message resp) {
    }

    /** The remote end sent BYE. */
    public void onCallBye(Call call, Message bye) {
    }

    /** Our BYE got its answer (resp) or none (null), or our INVITE got no final answer (null). */
    public void onCallClosed(Call call, Message resp) {
    }

    /** The remote end sent CANCEL. */
    public void onCallCancel(Call call, Message cancel) {
    }
}
