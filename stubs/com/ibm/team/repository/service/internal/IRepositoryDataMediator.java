// Stand-in for the team server's API: access to the data of a repository transaction.
package com.ibm.team.repository.service.internal;

/** Access to the data of the current repository transaction. */
public interface IRepositoryDataMediator {
}
