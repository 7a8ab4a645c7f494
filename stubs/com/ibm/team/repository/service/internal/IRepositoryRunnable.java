// Stand-in for the team server's API: code run inside a repository DB transaction.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Code run inside a repository database transaction. */
public interface IRepositoryRunnable {

    Object run(IRepositoryDataMediator mediator) throws TeamRepositoryException;
}
