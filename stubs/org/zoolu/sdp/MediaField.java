// Stand-in for the SIP stack the app was built with, written from the app's calls: an SDP media
// line, "m=<media> <port>[/<count>] <transport> <format>...".
package org.zoolu.sdp;

import java.util.Arrays;
import java.util.Vector;

public class MediaField extends SdpField {
    /** count is the number of ports; 0 or 1 writes none. */
    public MediaField(String media, int port, int count, String transport, Vector<String> formats) {
        super('m', media + " " + port + (count > 1 ? "/" + count : "") + " " + transport + join(formats));
    }

    static String join(Vector<String> formats) {
        StringBuilder text = new StringBuilder();
        for (String f : formats) {
            text.append(' ').append(f);
        }
        return text.toString();
    }

    /** From the text after "m=". */
    public MediaField(String line) {
        super('m', line);
    }

    String part(int i) {
        return value.split("\\s+")[i];
    }

    public String getMedia() {
        return part(0);
    }

    public int getPort() {
        return Integer.parseInt(part(1).split("/")[0]);
    }

    public String getTransport() {
        return part(2);
    }

    /** The payload formats, in order, e.g. "0", "8", "101". */
    public Vector<String> getFormatList() {
        String[] parts = value.split("\\s+");
        return new Vector<>(Arrays.asList(parts).subList(3, parts.length));
    }
}
