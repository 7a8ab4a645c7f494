// Stand-in for the team server's API: OAuth settings of an HTTP context.
package com.ibm.team.jfs.app.oauth;

import org.apache.http.protocol.HttpContext;

/**
 * Stores the OAuth consumer and access token of a request in its HTTP context, where
 * {@link com.ibm.team.jfs.app.http.client.JazzHttpClient} reads them to sign the request.
 */
public final class OAuthContextUtil {

    public static final String ACCESS_TOKEN = "jfs.oauth.accessToken";

    public static final String CONSUMER_PROPERTIES = "jfs.oauth.consumerProperties";

    private OAuthContextUtil() {
    }

    public static void setOAuthAccessToken(HttpContext context, OAuthAccessToken token) {
        context.setAttribute(ACCESS_TOKEN, token);
    }

    public static void setOAuthConsumerProperties(HttpContext context, OAuthConsumerProperties consumer) {
        context.setAttribute(CONSUMER_PROPERTIES, consumer);
    }

    /**
     * @return the access token, or null
     */
    public static OAuthAccessToken getOAuthAccessToken(HttpContext context) {
        return (OAuthAccessToken) context.getAttribute(ACCESS_TOKEN);
    }

    /**
     * @return the consumer, or null
     */
    public static OAuthConsumerProperties getOAuthConsumerProperties(HttpContext context) {
        return (OAuthConsumerProperties) context.getAttribute(CONSUMER_PROPERTIES);
    }
}
