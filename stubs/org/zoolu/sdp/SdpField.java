// Stand-in for the SIP stack the app was built with, written from the app's calls: one SDP line,
// "<type>=<value>".
package org.zoolu.sdp;

public class SdpField {
    final char type;
    final String value;

    public SdpField(char type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + "=" + value + "\r\n";
    }
}
