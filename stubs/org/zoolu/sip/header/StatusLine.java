// Stand-in for the SIP stack the app was built with, written from the app's calls: a response's
// status code and reason phrase.
package org.zoolu.sip.header;

public class StatusLine {
    final int code;
    final String reason;

    public StatusLine(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
