// Stand-in for the SIP stack the app was built with, written from the app's calls: what an offer
// and an answer have in common.
package org.zoolu.sdp;

import java.util.Vector;

public class OfferAnswerModel {
    /**
     * The first descriptor's session lines and, for each of its media that the second one also
     * has, the formats both list (in the first one's order) with their rtpmap/fmtp lines and its
     * other attributes. A media with no common format is left out.
     */
    public static SessionDescriptor makeSessionDescriptorProduct(SessionDescriptor offer, SessionDescriptor answer) {
        SessionDescriptor product = new SessionDescriptor(offer.getOrigin(), offer.getSessionName(), offer.getConnection(), offer.getTime());
        for (MediaDescriptor md : offer.getMediaDescriptors()) {
            MediaField mf = md.getMedia();
            MediaDescriptor other = answer.getMediaDescriptor(mf.getMedia());
            Vector<String> formats = mf.getFormatList();
            formats.retainAll(other == null ? new Vector<String>() : other.getMedia().getFormatList());
            if (formats.isEmpty()) {
                continue;
            }
            Vector<AttributeField> attributes = new Vector<>();
            for (AttributeField a : md.getAttributes()) {
                String name = a.getAttributeName();
                boolean perFormat = name.equals("rtpmap") || name.equals("fmtp");
                if (!perFormat || formats.contains(a.getAttributeValue().split(" ")[0])) {
                    attributes.add(a);
                }
            }
            product.addMedia(new MediaField(mf.getMedia(), mf.getPort(), 0, mf.getTransport(), formats), attributes);
        }
        return product;
    }
}
