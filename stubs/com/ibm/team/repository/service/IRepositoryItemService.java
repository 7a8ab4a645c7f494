// Stand-in for the team server's API: fetches repository items.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Fetches repository items. */
public interface IRepositoryItemService {

    /** Properties argument that asks for all properties of an item (compare by identity). */
    String[] COMPLETE = { "*" };

    /**
     * Fetches the item of a handle.
     *
     * @throws com.ibm.team.repository.common.ItemNotFoundException when the item does not exist
     */
    IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException;

    /** The handle of this repository's root item. */
    IItemHandle getRepositoryRoot() throws TeamRepositoryException;
}
