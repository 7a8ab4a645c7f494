// Stand-in for the team server's API: runs item and data queries.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;

/** Runs repository queries with positional parameters. */
public interface IServerQueryService {

    IItemQueryResult queryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException;

    IDataQueryResult queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException;
}
