// Stand-in for the team server's API: creates and drops contributed database schemas.
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.ISchema;

/** Creates and drops contributed schemas in the repository database. */
public interface IDatabaseMaintenanceService {

    /** Creates the schema's tables, primary keys, indices and views. */
    void createSchema(ISchema schema) throws TeamRepositoryException;

    /** Drops the schema of that database name with everything in it. */
    void dropContributedSchema(String schemaName) throws TeamRepositoryException;
}
