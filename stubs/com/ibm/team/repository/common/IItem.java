// Stand-in for the team server's API: a fetched repository item.
package com.ibm.team.repository.common;

/**
 * A repository item (the full state behind a handle).
 */
public interface IItem extends IItemHandle {

    /** Name of the item id field in the item query models. */
    String ITEM_ID_PROPERTY = "itemId";
}
