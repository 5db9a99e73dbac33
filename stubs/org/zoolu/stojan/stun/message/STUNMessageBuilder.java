// Stand-in for the STUN builder the app was built with, written from the app's calls: a message in
// the RFC 3489 layout (type, length, 128-bit transaction id, then type-length-value attributes).
package org.zoolu.stojan.stun.message;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;

public class STUNMessageBuilder {
    int type;
    final byte[] transaction = new byte[16];
    final ByteArrayOutputStream attributes = new ByteArrayOutputStream();

    /** Class (0 request, 1 indication, 2 success, 3 error) and method (1 binding): (0, 1) is 0x0001. */
    public STUNMessageBuilder messageType(int messageClass, int method) {
        type = (method & 0x000f) | (method & 0x0070) << 1 | (method & 0x0f80) << 2 | (messageClass & 1) << 4 | (messageClass & 2) << 7;
        return this;
    }

    /** The id's low 128 bits, big-endian. */
    public STUNMessageBuilder transaction(BigInteger id) {
        byte[] b = id.toByteArray();
        int n = Math.min(b.length, 16);
        System.arraycopy(b, b.length - n, transaction, 16 - n, n);
        return this;
    }

    public STUNMessageBuilder value(int attributeType, byte[] value) {
        attributes.write(attributeType >> 8);
        attributes.write(attributeType);
        attributes.write(value.length >> 8);
        attributes.write(value.length);
        attributes.write(value, 0, value.length);
        return this;
    }

    public byte[] build() {
        return ByteBuffer.allocate(20 + attributes.size()).putShort((short) type).putShort((short) attributes.size())
                .put(transaction).put(attributes.toByteArray()).array();
    }
}
