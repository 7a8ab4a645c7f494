// Stand-in for the team server's API: a team area item.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.ItemTypeRegistry;

/**
 * A team area.
 */
public interface ITeamArea extends IItem, ITeamAreaHandle {

    IItemType ITEM_TYPE = ItemTypeRegistry.TEAM_AREA;

    String getName();

    boolean isArchived();
}
