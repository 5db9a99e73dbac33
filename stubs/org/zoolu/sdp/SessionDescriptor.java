// Stand-in for the SIP stack the app was built with, written from the app's calls: an SDP body
// (v, o, s, c, t and media descriptors; other lines, and attributes above the first m line, are
// dropped when parsing).
package org.zoolu.sdp;

import java.util.Vector;

public class SessionDescriptor {
    SdpField origin;
    SdpField sessionName;
    SdpField connection;
    SdpField time;
    final Vector<MediaDescriptor> media = new Vector<>();

    public SessionDescriptor(SdpField origin, SdpField sessionName, SdpField connection, SdpField time) {
        this.origin = origin;
        this.sessionName = sessionName;
        this.connection = connection;
        this.time = time;
    }

    /** A session with no media, owned by owner, at an IPv4 address. */
    public SessionDescriptor(String owner, String address) {
        this(new SdpField('o', owner + " 0 0 IN IP4 " + address), new SdpField('s', "-"), new SdpField('c', "IN IP4 " + address), new SdpField('t', "0 0"));
    }

    /** Parses SDP text; a c line inside a media section counts when the session has none. */
    public SessionDescriptor(String sdp) {
        Vector<AttributeField> attributes = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.length() < 2 || line.charAt(1) != '=') {
                continue;
            }
            char type = line.charAt(0);
            String value = line.substring(2).trim();
            if (type == 'o') {
                origin = new SdpField(type, value);
            } else if (type == 's') {
                sessionName = new SdpField(type, value);
            } else if (type == 'c' && connection == null) {
                connection = new SdpField(type, value);
            } else if (type == 't') {
                time = new SdpField(type, value);
            } else if (type == 'm') {
                attributes = new Vector<>();
                media.add(new MediaDescriptor(new MediaField(value), attributes));
            } else if (type == 'a' && attributes != null) {
                attributes.add(new AttributeField(value));
            }
        }
    }

    public SdpField getOrigin() {
        return origin;
    }

    public SdpField getSessionName() {
        return sessionName;
    }

    public SdpField getConnection() {
        return connection;
    }

    public SdpField getTime() {
        return time;
    }

    /** The first media descriptor of that media type ("audio"), or null. */
    public MediaDescriptor getMediaDescriptor(String mediaType) {
        for (MediaDescriptor md : media) {
            if (md.getMedia().getMedia().equals(mediaType)) {
                return md;
            }
        }
        return null;
    }

    public Vector<MediaDescriptor> getMediaDescriptors() {
        return media;
    }

    public SessionDescriptor addMedia(MediaField mediaField, Vector<AttributeField> attributes) {
        media.add(new MediaDescriptor(mediaField, attributes));
        return this;
    }

    public SessionDescriptor addMediaDescriptors(Vector<MediaDescriptor> descriptors) {
        media.addAll(descriptors);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("v=0\r\n");
        for (SdpField f : new SdpField[]{origin, sessionName, connection, time}) {
            if (f != null) {
                text.append(f);
            }
        }
        for (MediaDescriptor md : media) {
            text.append(md);
        }
        return text.toString();
    }
}
