// Stand-in for the SIP stack the app was built with, written from the app's calls: an SDP media
// line and its attribute lines.
package org.zoolu.sdp;

import java.util.Vector;

public class MediaDescriptor {
    final MediaField media;
    final Vector<AttributeField> attributes;

    public MediaDescriptor(MediaField media, Vector<AttributeField> attributes) {
        this.media = media;
        this.attributes = attributes;
    }

    public MediaField getMedia() {
        return media;
    }

    public Vector<AttributeField> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(media.toString());
        for (AttributeField a : attributes) {
            text.append(a);
        }
        return text.toString();
    }
}
