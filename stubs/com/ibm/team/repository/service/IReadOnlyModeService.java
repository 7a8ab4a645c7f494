// Stand-in for the team server's API: tells whether the server is read-only.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Tells whether the server is in read-only mode. */
public interface IReadOnlyModeService {

    boolean isReadOnlyMode() throws TeamRepositoryException;
}
