// Stand-in for the team server's API: a registered friend server.
package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;

/**
 * A friend: another server this server is registered with (OAuth consumer, rootservices).
 */
public interface IFriend {

    /**
     * @return true for an application of the same server family, false for an external one
     */
    boolean isInternal();

    /**
     * @return the URL of the friend's rootservices document
     */
    URI getRootServicesLocation();

    String getOauthConsumerKey();

    String getOauthConsumerSecret();

    /**
     * @return the display title
     */
    String getTitle();
}
