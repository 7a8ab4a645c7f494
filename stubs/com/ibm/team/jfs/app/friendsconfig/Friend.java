// Stand-in for the team server's API: a plain friend entry.
package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;

/**
 * A friend entry as plain values.
 */
public class Friend implements IFriend {

    private final String title;

    private final URI rootServicesLocation;

    private final String oauthConsumerKey;

    private final String oauthConsumerSecret;

    private final boolean internal;

    public Friend(String title, URI rootServicesLocation, String oauthConsumerKey, String oauthConsumerSecret, boolean internal) {
        this.title = title;
        this.rootServicesLocation = rootServicesLocation;
        this.oauthConsumerKey = oauthConsumerKey;
        this.oauthConsumerSecret = oauthConsumerSecret;
        this.internal = internal;
    }

    public boolean isInternal() {
        return internal;
    }

    public URI getRootServicesLocation() {
        return rootServicesLocation;
    }

    public String getOauthConsumerKey() {
        return oauthConsumerKey;
    }

    public String getOauthConsumerSecret() {
        return oauthConsumerSecret;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title + " <" + rootServicesLocation + ">";
    }
}
