// Stand-in for the team server's API: Base64 coding.
package com.ibm.team.repository.common.util;

/**
 * Base64 (RFC 4648, standard alphabet, padded).
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
