// Stand-in for the team server's API: server configuration REST service.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Changes service configuration properties. */
public interface IServerConfigurationRestService {

    /** Parameters of {@link IServerConfigurationRestService#postConfigurationUpdates}. */
    class ParamsConfigurationUpdates {
        /** JSON array of {"name", "value", "serviceImplementationName"} objects. */
        public String updates;
    }

    /** Validates and stores the property values. */
    void postConfigurationUpdates(ParamsConfigurationUpdates parms) throws TeamRepositoryException;
}
