// Stand-in for the team server's API: cursor over the rows of a data query.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataRow;

/** Cursor over the rows of a data query; must be closed. */
public interface IDataQueryResult {

    boolean hasNext() throws TeamRepositoryException;

    IDataRow nextDataRow() throws TeamRepositoryException;

    void close() throws TeamRepositoryException;
}
