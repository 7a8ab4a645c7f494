// Stand-in for the team server's API: an iteration item.
package com.ibm.team.process.common;

import java.util.Date;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.ItemTypeRegistry;

/**
 * An iteration of a development line.
 */
public interface IIteration extends IItem, IIterationHandle {

    IItemType ITEM_TYPE = ItemTypeRegistry.ITERATION;

    String getId();

    String getName();

    boolean hasDeliverable();

    boolean isArchived();

    /**
     * @return the start date, or null
     */
    Date getStartDate();

    /**
     * @return the end date, or null
     */
    Date getEndDate();

    /**
     * @return the child iterations
     */
    IIterationHandle[] getChildren();
}
