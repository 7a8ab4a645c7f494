// Stand-in for the team server's API: a contributor license type.
package com.ibm.team.repository.common;

/**
 * A license type that can be assigned to contributors.
 */
public interface IContributorLicenseType {

    /**
     * @return the license type id
     */
    String getId();
}
