// Stand-in for the team server's API: the type of repository items.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.internal.ItemTypeRegistry;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * An item type. There is exactly one instance per type, so types can be compared with ==.
 */
public interface IItemType {

    /**
     * The registry of all item types.
     */
    interface IRegistry {

        /** The registry; it hands out the same instances as the ITEM_TYPE constants. */
        IRegistry INSTANCE = ItemTypeRegistry.INSTANCE;

        /**
         * @return every known item type
         */
        IItemType[] getAllItemTypes();
    }

    /**
     * @return the namespace URI of the type, e.g. "com.ibm.team.process"
     */
    String getNamespaceURI();

    /**
     * @return the simple name of the type, e.g. "ProjectArea"
     */
    String getName();

    /**
     * Creates a handle of this type; it implements the type's handle interface.
     *
     * @param itemId the item id
     * @param stateId the state id, may be null
     */
    IItemHandle createItemHandle(UUID itemId, UUID stateId);

    /**
     * @return the query model of this type, or null if it has none
     */
    IDynamicItemQueryModel getQueryModel();

    /**
     * Answers an adapter; {@code EClass.class} gives the type's EMF class.
     */
    Object getAdapter(Class adapter);

    boolean isUnmanaged();

    boolean isInternal();

    boolean isApplicationManaged();
}
