// Stand-in for the team server's API: turns values into bytes and back.
package com.ibm.team.jfs.app.distributed;

import java.io.IOException;

/**
 * Turns values into bytes and back, so they can be shared between the nodes of a cluster.
 * Null maps to null both ways.
 *
 * @param <T> the value type
 */
public interface IValueSerializer<T> {

    byte[] serialize(T value) throws IOException;

    T deserialize(byte[] data) throws IOException;
}
