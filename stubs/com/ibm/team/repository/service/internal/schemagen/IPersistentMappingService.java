// Stand-in for the team server's API: persistence mapping of the repository database.
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.service.db.provider.IDbProvider;

/** The persistence mapping of the repository database. */
public interface IPersistentMappingService {

    /** The repository database's own provider. */
    IDbProvider getDbProvider();
}
