// Stand-in for the SIP stack the app was built with, written from the app's calls: an SDP
// attribute line, "a=<name>[:<value>]".
package org.zoolu.sdp;

public class AttributeField extends SdpField {
    public AttributeField(String name, String value) {
        super('a', value == null ? name : name + ":" + value);
    }

    /** From the text after "a=". */
    public AttributeField(String line) {
        super('a', line);
    }

    public String getAttributeName() {
        int colon = value.indexOf(':');
        return colon < 0 ? value : value.substring(0, colon);
    }

    /** The text after the name's colon, or null. */
    public String getAttributeValue() {
        int colon = value.indexOf(':');
        return colon < 0 ? null : value.substring(colon + 1);
    }
}
