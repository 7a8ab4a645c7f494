// Stand-in for the team server's API: serializer of Integer values.
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

/**
 * Serializes Integer values as their UTF-8 text.
 */
public class IntegerValueSerializer implements IValueSerializer<Integer> {

    public IntegerValueSerializer() {
    }

    public byte[] serialize(Integer value) {
        return value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    public Integer deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        return Integer.valueOf(text);
    }
}
