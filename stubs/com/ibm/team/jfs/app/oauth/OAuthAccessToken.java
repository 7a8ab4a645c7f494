// Stand-in for the team server's API: an OAuth access token and its secret.
package com.ibm.team.jfs.app.oauth;

/**
 * An OAuth access token and its secret; an empty token means none.
 */
public class OAuthAccessToken {

    public final String token;

    public final String secret;

    public OAuthAccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
