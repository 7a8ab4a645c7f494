// Stand-in for the team server's API: a project area item.
package com.ibm.team.process.common;

import java.util.Map;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.ItemTypeRegistry;

/**
 * A project area.
 */
public interface IProjectArea extends IItem, IProjectAreaHandle {

    IItemType ITEM_TYPE = ItemTypeRegistry.PROJECT_AREA;

    String getName();

    boolean isArchived();

    /**
     * @return the team areas of the project area, or null
     */
    ITeamAreaHierarchy getTeamAreaHierarchySnapshot();

    /**
     * @return the development lines, or null
     */
    IDevelopmentLineHandle[] getDevelopmentLines();

    /**
     * @return the process data, or null when the project area has none
     */
    Map getProcessData();
}
