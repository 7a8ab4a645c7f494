// Stand-in for the team server's API: HTTP response helpers.
package com.ibm.team.jfs.app.http.util;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * HTTP response helpers.
 */
public final class HttpResponseUtil {

    private HttpResponseUtil() {
    }

    /**
     * Releases the response's entity (and so its connection). Null-safe; never throws.
     */
    public static void finalize(HttpResponse response) {
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}
