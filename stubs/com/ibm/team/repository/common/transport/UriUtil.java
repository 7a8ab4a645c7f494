// Stand-in for the team server's API: URI helpers.
package com.ibm.team.repository.common.transport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * URI helpers.
 */
public final class UriUtil {

    private UriUtil() {
    }

    /**
     * @return the text without its trailing slashes (null stays null)
     */
    public static String trimTrailingSlash(String uri) {
        if (uri == null) {
            return null;
        }
        int end = uri.length();
        while (end > 0 && uri.charAt(end - 1) == '/') {
            end--;
        }
        return uri.substring(0, end);
    }

    /**
     * Answers the canonical form of a URI: scheme and host in lower case, the default port of the
     * scheme (80 for http, 443 for https) dropped, the path normalized.
     *
     * @param trimTrailingSlash whether trailing slashes are removed from the result as well
     */
    public static String normalize(String uri, boolean trimTrailingSlash) throws URISyntaxException {
        URI u = new URI(uri).normalize();
        String scheme = u.getScheme() == null ? null : u.getScheme().toLowerCase(Locale.ENGLISH);
        String result;
        if (u.isOpaque() || u.getHost() == null) {
            result = u.toString();
            if (scheme != null) {
                result = scheme + result.substring(scheme.length());
            }
        } else {
            int port = u.getPort();
            if ((port == 80 && "http".equals(scheme)) || (port == 443 && "https".equals(scheme))) {
                port = -1;
            }
            StringBuilder b = new StringBuilder();
            b.append(scheme).append("://");
            if (u.getRawUserInfo() != null) {
                b.append(u.getRawUserInfo()).append('@');
            }
            b.append(u.getHost().toLowerCase(Locale.ENGLISH));
            if (port != -1) {
                b.append(':').append(port);
            }
            if (u.getRawPath() != null) {
                b.append(u.getRawPath());
            }
            if (u.getRawQuery() != null) {
                b.append('?').append(u.getRawQuery());
            }
            if (u.getRawFragment() != null) {
                b.append('#').append(u.getRawFragment());
            }
            result = b.toString();
        }
        return trimTrailingSlash ? trimTrailingSlash(result) : result;
    }
}
