// Stand-in for the team server's API: the server's clock.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/** The server's (cluster) clock. */
public interface ITimeService {

    long getCurrentTimeMillis() throws TeamRepositoryException;
}
