// Stand-in for the team server's API: serializer of String values.
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

/**
 * Serializes String values as their UTF-8 text.
 */
public class StringValueSerializer implements IValueSerializer<String> {

    public StringValueSerializer() {
    }

    public byte[] serialize(String value) {
        return value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        return text;
    }
}
