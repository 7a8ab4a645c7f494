// Stand-in for the team server's API: cursor over the handles of an item query.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Cursor over the item handles of an item query; must be closed. */
public interface IItemQueryResult {

    boolean hasNext() throws TeamRepositoryException;

    IItemHandle nextHandle() throws TeamRepositoryException;

    void close() throws TeamRepositoryException;
}
