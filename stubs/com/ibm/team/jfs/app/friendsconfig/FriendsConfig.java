// Stand-in for the team server's API: the server's friends configuration.
package com.ibm.team.jfs.app.friendsconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The friends configuration of the server. The server installs it with
 * {@link #setFriendsConfig(FriendsConfig)}; until then there is none.
 */
public class FriendsConfig {

    private static volatile FriendsConfig current;

    private final List<IFriend> friends;

    public FriendsConfig(List<? extends IFriend> friends) {
        this.friends = Collections.unmodifiableList(new ArrayList<IFriend>(friends));
    }

    /**
     * @return the server's friends configuration, or null when it has none
     */
    public static FriendsConfig getFriendsConfig() {
        return current;
    }

    /**
     * Installs the server's friends configuration (null removes it).
     */
    public static void setFriendsConfig(FriendsConfig config) {
        current = config;
    }

    /**
     * @return all friends
     */
    public List<IFriend> getFriends() {
        return friends;
    }

    /**
     * @param includeExternal false to answer the internal friends only
     */
    public List<IFriend> getFriends(boolean includeExternal) {
        if (includeExternal) {
            return friends;
        }
        List<IFriend> internal = new ArrayList<IFriend>();
        for (IFriend friend : friends) {
            if (friend.isInternal()) {
                internal.add(friend);
            }
        }
        return internal;
    }
}
