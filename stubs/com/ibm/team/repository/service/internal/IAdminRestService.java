// Stand-in for the team server's API: administration REST service.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Administration operations of the server's REST interface. */
public interface IAdminRestService {

    /** Parameters of {@link IAdminRestService#postContributor}. */
    class ParmsPostContributor {
        /** Create the contributor in this repository only. */
        public boolean repoOnly;
        public String name;
        public String userId;
        public String emailAddress;
        /** The item id, or "new" for a new contributor. */
        public String itemId;
        /** JSON array of role names, e.g. ["JazzAdmins"]. */
        public String jsonRoles;
        /** JSON object {"add":[license ids],"remove":[license ids]}. */
        public String jsonLicenses;
    }

    /** Creates or updates a contributor. */
    void postContributor(ParmsPostContributor parms) throws TeamRepositoryException;
}
