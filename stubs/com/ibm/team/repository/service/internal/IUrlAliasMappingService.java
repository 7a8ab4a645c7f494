// Stand-in for the team server's API: maps URLs to their aliases.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Maps URLs to their registered aliases. */
public interface IUrlAliasMappingService {

    /** The alias URL mapped to the URL. */
    String getMappedUrlAlias(String url) throws TeamRepositoryException;
}
