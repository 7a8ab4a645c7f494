// Stand-in for the team server's API: license administration REST service.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ILicensesInfo2;

/** License administration of the server's REST interface. */
public interface ILicenseAdminRestService {

    /** The server's license information, or null. */
    ILicensesInfo2 getLicenseInfo() throws TeamRepositoryException;
}
