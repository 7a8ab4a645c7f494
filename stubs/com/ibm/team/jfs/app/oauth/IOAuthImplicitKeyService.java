// Stand-in for the team server's API: the service handing out OAuth keys for users.
package com.ibm.team.jfs.app.oauth;

import net.oauth.OAuthException;

/**
 * Hands out the OAuth consumer keys and access tokens the server uses to call other servers on a
 * user's behalf.
 */
public interface IOAuthImplicitKeyService {

    /**
     * A consumer key and secret.
     */
    class KeyAndSecret {

        public String key;

        public String secret;

        public KeyAndSecret(String key, String secret) {
            this.key = key;
            this.secret = secret;
        }
    }

    /**
     * @return the key and secret of the consumer for the user
     */
    KeyAndSecret getKeyAndSecret(String consumerName, String userId) throws OAuthException;

    /**
     * @return an access token of the consumer for the user
     */
    String getAccessToken(String consumerKey, String userId) throws OAuthException;
}
