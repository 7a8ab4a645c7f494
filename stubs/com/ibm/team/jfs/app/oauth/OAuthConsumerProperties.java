// Stand-in for the team server's API: an OAuth consumer key and secret.
package com.ibm.team.jfs.app.oauth;

/**
 * An OAuth consumer: key and secret.
 */
public class OAuthConsumerProperties {

    public final String consumerKey;

    public final String consumerSecret;

    public OAuthConsumerProperties(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
