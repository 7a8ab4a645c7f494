// Stand-in for the team server's API: the contributor model type.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.UUID;

/**
 * The contributor model type.
 */
public interface Contributor extends IContributor {

    /** Item id of the administrator (system) contributor. */
    UUID ADMIN_UUID = UUID.valueOf("_AdminContributor000000");
}
