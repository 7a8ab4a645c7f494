// Stand-in for the team server's API: a reference to a repository item.
package com.ibm.team.repository.common;

/**
 * A handle: identifies a repository item by its type and item id.
 */
public interface IItemHandle {

    /**
     * @return the item id
     */
    UUID getItemId();

    /**
     * @return the type of the item this handle refers to
     */
    IItemType getItemType();
}
