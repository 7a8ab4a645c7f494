// Stand-in for the team server's API: code run inside a repository transaction.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Code run inside a repository transaction. */
public interface ITransactionRunnable<T> {

    T run() throws TeamRepositoryException;
}
