// Stand-in for the team server's API: the permission check service.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Checks the permissions of the current user.
 */
public interface IPermissionService {

    /**
     * Returns normally when the current user holds the permission (a role name).
     *
     * @throws TeamRepositoryException when the user does not hold it
     */
    void assertPermission(String permission) throws TeamRepositoryException;
}
