// Stand-in for the team server's API: an OAuth request failure.
package com.ibm.team.jfs.app.oauth;

import java.io.IOException;

/**
 * Signals that an OAuth-signed request could not be made.
 */
public class OAuthRequestException extends IOException {

    private static final long serialVersionUID = 1L;

    public OAuthRequestException(String message) {
        super(message);
    }

    public OAuthRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
