// Stand-in for the team server's API: the license information of the server.
package com.ibm.team.repository.common.model;

import java.util.List;

import com.ibm.team.repository.common.IContributorLicenseType;

/**
 * The license information of the server.
 */
public interface ILicensesInfo2 {

    /**
     * @return the license types installed on the server
     */
    List<IContributorLicenseType> getTypes();
}
