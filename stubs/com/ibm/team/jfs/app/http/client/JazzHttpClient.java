// Stand-in for the team server's API: the HTTP client of the server.
package com.ibm.team.jfs.app.http.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;

/**
 * An HTTP client that signs a request with OAuth (HMAC-SHA1, Authorization header) when its
 * context holds a consumer (see {@link OAuthContextUtil}). Safe for use by several threads at once.
 */
public class JazzHttpClient extends DefaultHttpClient {

    /** Shared by the server's threads: a pool of connections, as many as the threads need. */
    public JazzHttpClient() {
        super(pool());
        addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) throws IOException {
                sign(request, context);
            }
        });
    }

    private static PoolingClientConnectionManager pool() {
        PoolingClientConnectionManager pool = new PoolingClientConnectionManager();
        pool.setDefaultMaxPerRoute(50);
        pool.setMaxTotal(200);
        return pool;
    }

    /**
     * @return a new context for one request; put the OAuth settings in it
     */
    public HttpContext createDefaultHttpContext() {
        return new BasicHttpContext();
    }

    private static void sign(HttpRequest request, HttpContext context) throws IOException {
        OAuthConsumerProperties consumerProperties = OAuthContextUtil.getOAuthConsumerProperties(context);
        if (consumerProperties == null || consumerProperties.consumerKey == null || consumerProperties.consumerKey.length() == 0) {
            return;
        }
        String uri = request.getRequestLine().getUri();
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            HttpHost target = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
            if (target == null) {
                throw new OAuthRequestException("No target host to sign " + uri);
            }
            uri = target.toURI() + uri;
        }
        OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumerProperties.consumerKey, consumerProperties.consumerSecret, null));
        OAuthAccessToken token = OAuthContextUtil.getOAuthAccessToken(context);
        if (token != null && token.token != null && token.token.length() > 0) {
            accessor.accessToken = token.token;
            accessor.tokenSecret = token.secret;
        }
        try {
            OAuthMessage message = accessor.newRequestMessage(request.getRequestLine().getMethod(), uri,
                    Collections.<Map.Entry<String, String>> emptyList());
            request.setHeader("Authorization", message.getAuthorizationHeader(null));
        } catch (OAuthException e) {
            throw new OAuthRequestException(e.getMessage(), e);
        } catch (URISyntaxException e) {
            throw new OAuthRequestException(e.getMessage(), e);
        }
    }
}
