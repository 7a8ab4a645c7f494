// Stand-in for the team server's API: a database vendor.
package com.ibm.team.repository.service.db.provider;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/** A database vendor (DERBY, DB2, ORACLE, SQLSERVER, ...). */
public interface IDbProvider {

    /** The vendor id, e.g. "DERBY". */
    String getName();

    /** The column type for a {@link java.sql.Types} constant. */
    String getColumnType(int sqlType);

    /** Whether timestamps are stored as longs (milliseconds). */
    boolean storesLongsForTimestamps();

    /** Updates the optimizer statistics of the schema's tables. */
    void collectStatistics(ISchema schema, Connection connection) throws TeamRepositoryException;
}
