// Stand-in for the team server's API: handles of repository items.
package com.ibm.team.repository.common.internal;

import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/**
 * A handle: item type and item id (a state id given to the item type is not kept). Two handles
 * are equal when their type and item id are. The nested classes are the handles of the known
 * item types.
 */
public class ItemHandle implements IItemHandle {

    private final IItemType itemType;

    private final UUID itemId;

    public ItemHandle(IItemType itemType, UUID itemId) {
        this.itemType = itemType;
        this.itemId = itemId;
    }

    public UUID getItemId() {
        return itemId;
    }

    public IItemType getItemType() {
        return itemType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IItemHandle)) {
            return false;
        }
        IItemHandle other = (IItemHandle) obj;
        return other.getItemType() == itemType && itemId != null && itemId.equals(other.getItemId());
    }

    @Override
    public int hashCode() {
        return itemId == null ? 0 : itemId.hashCode();
    }

    @Override
    public String toString() {
        return itemType.getName() + "[" + itemId + "]";
    }

    /** Contributor handle. */
    public static class Contributor extends ItemHandle implements IContributorHandle {
        public Contributor(IItemType itemType, UUID itemId) {
            super(itemType, itemId);
        }
    }

    /** Project area handle. */
    public static class ProjectArea extends ItemHandle implements IProjectAreaHandle {
        public ProjectArea(IItemType itemType, UUID itemId) {
            super(itemType, itemId);
        }
    }

    /** Team area handle. */
    public static class TeamArea extends ItemHandle implements ITeamAreaHandle {
        public TeamArea(IItemType itemType, UUID itemId) {
            super(itemType, itemId);
        }
    }

    /** Development line handle. */
    public static class DevelopmentLine extends ItemHandle implements IDevelopmentLineHandle {
        public DevelopmentLine(IItemType itemType, UUID itemId) {
            super(itemType, itemId);
        }
    }

    /** Iteration handle. */
    public static class Iteration extends ItemHandle implements IIterationHandle {
        public Iteration(IItemType itemType, UUID itemId) {
            super(itemType, itemId);
        }
    }

    /** Link handle. */
    public static class Link extends ItemHandle implements ILinkHandle {
        public Link(IItemType itemType, UUID itemId) {
            super(itemType, itemId);
        }
    }
}
