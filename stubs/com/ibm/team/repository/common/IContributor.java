// Stand-in for the team server's API: a contributor (user) item.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.internal.ItemTypeRegistry;

/**
 * A contributor (user) of the repository.
 */
public interface IContributor extends IItem, IContributorHandle {

    IItemType ITEM_TYPE = ItemTypeRegistry.CONTRIBUTOR;

    /** Name of the name field in the contributor query model. */
    String NAME_PROPERTY = "name";

    /** Name of the user id field in the contributor query model. */
    String USERID_PROPERTY = "userId";

    String getUserId();

    String getName();

    boolean isArchived();
}
