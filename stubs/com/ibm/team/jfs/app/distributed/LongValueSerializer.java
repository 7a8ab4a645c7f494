// Stand-in for the team server's API: serializer of Long values.
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

/**
 * Serializes Long values as their UTF-8 text.
 */
public class LongValueSerializer implements IValueSerializer<Long> {

    public LongValueSerializer() {
    }

    public byte[] serialize(Long value) {
        return value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    public Long deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        return Long.valueOf(text);
    }
}
