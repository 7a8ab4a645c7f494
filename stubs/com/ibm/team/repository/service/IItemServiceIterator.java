// Stand-in for the team server's API: iterator over fetched items.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Iterates over fetched items; an element is null when its item does not exist. */
public interface IItemServiceIterator {

    boolean hasNext() throws TeamRepositoryException;

    IItem next() throws TeamRepositoryException;
}
