// Stand-in for the team server's API: the repository's item id value class.
package com.ibm.team.repository.common;

import java.io.Serializable;

/**
 * A repository id: "_" followed by 22 characters of URL-safe Base64 (23 characters in all).
 * The text form is kept as given, so {@code valueOf(u.getUuidValue())} always round-trips.
 */
public final class UUID implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int LENGTH = 23;

    private final String uuidValue;

    private UUID(String uuidValue) {
        this.uuidValue = uuidValue;
    }

    /**
     * Answers the id of the given text form.
     *
     * @throws IllegalArgumentException if the text is not "_" followed by 22 URL-safe Base64 characters
     */
    public static UUID valueOf(String uuidValue) {
        if (uuidValue == null || uuidValue.length() != LENGTH || uuidValue.charAt(0) != '_') {
            throw new IllegalArgumentException("Not a UUID: " + uuidValue);
        }
        for (int i = 1; i < LENGTH; i++) {
            char c = uuidValue.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (!ok) {
                throw new IllegalArgumentException("Not a UUID: " + uuidValue);
            }
        }
        return new UUID(uuidValue);
    }

    /**
     * @return the text form, e.g. "_0000000000000000000000"
     */
    public String getUuidValue() {
        return uuidValue;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UUID && ((UUID) obj).uuidValue.equals(uuidValue);
    }

    @Override
    public int hashCode() {
        return uuidValue.hashCode();
    }

    @Override
    public String toString() {
        return uuidValue;
    }
}
