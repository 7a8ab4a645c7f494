// Stand-in for the team server's API: a development line item.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.ItemTypeRegistry;

/**
 * A development line (timeline) of a project area.
 */
public interface IDevelopmentLine extends IItem, IDevelopmentLineHandle {

    IItemType ITEM_TYPE = ItemTypeRegistry.DEVELOPMENT_LINE;

    String getName();

    boolean isArchived();

    /**
     * @return the top-level iterations
     */
    IIterationHandle[] getIterations();
}
