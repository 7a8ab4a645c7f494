// Stand-in for the team server's API: the database provider of the repository's Derby database.
package com.ibm.team.server;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/** The provider of the repository database, Apache Derby: column types and statistics. */
public class DerbyDbProvider implements IDbProvider {

    public String getName() {
        return "DERBY";
    }

    /**
     * The Derby column type of a {@link Types} constant; booleans are SMALLINT, as in the
     * generated tables.
     *
     * @throws IllegalArgumentException for a type that has none
     */
    public String getColumnType(int sqlType) {
        switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
        case Types.TINYINT:
        case Types.SMALLINT:
            return "SMALLINT";
        case Types.INTEGER:
            return "INTEGER";
        case Types.BIGINT:
            return "BIGINT";
        case Types.REAL:
            return "REAL";
        case Types.FLOAT:
        case Types.DOUBLE:
            return "DOUBLE";
        case Types.DECIMAL:
        case Types.NUMERIC:
            return "DECIMAL";
        case Types.CHAR:
            return "CHAR";
        case Types.VARCHAR:
            return "VARCHAR";
        case Types.LONGVARCHAR:
            return "LONG VARCHAR";
        case Types.CLOB:
            return "CLOB";
        case Types.BLOB:
            return "BLOB";
        case Types.DATE:
            return "DATE";
        case Types.TIME:
            return "TIME";
        case Types.TIMESTAMP:
            return "TIMESTAMP";
        default:
            throw new IllegalArgumentException("No Derby column type for java.sql.Types " + sqlType);
        }
    }

    /** Derby has a TIMESTAMP type. */
    public boolean storesLongsForTimestamps() {
        return false;
    }

    /** Updates the statistics of every table of the schema (SYSCS_UPDATE_STATISTICS). */
    public void collectStatistics(ISchema schema, Connection connection) throws TeamRepositoryException {
        try (CallableStatement call = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_UPDATE_STATISTICS(?, ?, NULL)")) {
            for (ITable table : schema.getTables()) {
                call.setString(1, schema.getName());
                call.setString(2, table.getName());
                call.execute();
            }
        } catch (SQLException e) {
            throw new TeamRepositoryException("Statistics of " + schema.getName() + " not collected: " + e.getMessage(), e);
        }
    }
}
