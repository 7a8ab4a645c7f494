// Stand-in for the team server's API: HTTP constants.
package com.ibm.team.jfs.app.http.util;

/**
 * HTTP constants.
 */
public final class HttpConstants {

    private HttpConstants() {
    }

    /**
     * HTTP methods; {@code toString()} gives the method name, e.g. "GET".
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE, HEAD, OPTIONS
    }
}
