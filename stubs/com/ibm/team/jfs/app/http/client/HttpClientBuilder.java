// Stand-in for the team server's API: builds HTTP clients.
package com.ibm.team.jfs.app.http.client;

/**
 * Builds HTTP clients.
 */
public final class HttpClientBuilder {

    private HttpClientBuilder() {
    }

    /**
     * @return a new client that signs requests with the OAuth settings of their context
     */
    public static JazzHttpClient buildOAuthProviderClient() {
        return new JazzHttpClient();
    }
}
