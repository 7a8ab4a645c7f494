// Stand-in for the team server's API: serializer of Boolean values.
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

/**
 * Serializes Boolean values as their UTF-8 text.
 */
public class BooleanValueSerializer implements IValueSerializer<Boolean> {

    public BooleanValueSerializer() {
    }

    public byte[] serialize(Boolean value) {
        return value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    public Boolean deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        return Boolean.valueOf(text);
    }
}
