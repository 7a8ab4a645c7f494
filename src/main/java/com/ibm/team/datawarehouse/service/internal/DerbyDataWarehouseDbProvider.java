package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.AbstractDataWarehouseDbProvider;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The data warehouse steps for Apache Derby. Each step runs one of the plug-in's scripts under
 * {@value #SCRIPTS}, or writes its statements to the writer when one is set. In the scripts
 * {@code ${CFG}}, {@code ${ODS}}, {@code ${DW}} and {@code ${CALM}} stand for the schema names of
 * the schema prefix, and {@code RPTUSER} for the report user.
 */
public class DerbyDataWarehouseDbProvider extends AbstractDataWarehouseDbProvider implements IDbProvider {

    static final String SCRIPTS = "sql/derby/"; //$NON-NLS-1$

    /** The versions the upgrade scripts start from: core 15 (5.0.1) and CALM 31 (6.0). */
    static final int PREVIOUS_CORE_VERSION = 15;

    static final int PREVIOUS_CALM_VERSION = 31;

    private static final String SQL_AUTHORIZATION = "derby.database.sqlAuthorization"; //$NON-NLS-1$

    public String getName() {
        return "DERBY"; //$NON-NLS-1$
    }

    public String getColumnType(int sqlType) {
        switch (sqlType) {
        case Types.BIGINT:
            return "BIGINT"; //$NON-NLS-1$
        case Types.INTEGER:
            return "INTEGER"; //$NON-NLS-1$
        case Types.SMALLINT:
            return "SMALLINT"; //$NON-NLS-1$
        case Types.BOOLEAN:
            return "BOOLEAN"; //$NON-NLS-1$
        case Types.DOUBLE:
            return "DOUBLE"; //$NON-NLS-1$
        case Types.VARCHAR:
            return "VARCHAR"; //$NON-NLS-1$
        case Types.CLOB:
            return "CLOB"; //$NON-NLS-1$
        case Types.TIMESTAMP:
            return "TIMESTAMP"; //$NON-NLS-1$
        default:
            throw new IllegalArgumentException("No Derby column type for SQL type " + sqlType); //$NON-NLS-1$
        }
    }

    public boolean storesLongsForTimestamps() {
        return false;
    }

    public void collectStatistics(ISchema schema, Connection connection) throws TeamRepositoryException {
        for (ITable table : schema.getTables()) {
            updateStatistics(connection, schema.getName(), table.getName());
        }
    }

    @Override
    public void updateStatistics(Connection connection, String schemaName, String tableName) throws TeamRepositoryException {
        try (CallableStatement statement = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_UPDATE_STATISTICS(?, ?, NULL)")) { //$NON-NLS-1$
            statement.setString(1, schemaName);
            statement.setString(2, tableName);
            statement.execute();
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * The schemas are created by a script of CREATE SCHEMA statements only, whose errors are
     * logged and passed: a schema that exists from an earlier, interrupted creation is fine, and
     * any other fault shows in the next step.
     */
    public void setupDataWarehouseCoreSpace(Connection dbConnection) throws TeamRepositoryException {
        executeSqlIgnoringErrors(dbConnection, Util.BUNDLE_ID, SCRIPTS + "coreSpace.sql"); //$NON-NLS-1$
    }

    public void setupDataWarehouseCALMSpace(Connection dbConnection) throws TeamRepositoryException {
        executeSqlIgnoringErrors(dbConnection, Util.BUNDLE_ID, SCRIPTS + "calmSpace.sql"); //$NON-NLS-1$
    }

    public void createDataWarehouseCoreTables(Connection dbConnection) throws TeamRepositoryException {
        executeSql(dbConnection, Util.BUNDLE_ID, SCRIPTS + "coreTables.sql"); //$NON-NLS-1$
    }

    public void createDataWarehouseCALMTables(Connection dbConnection) throws TeamRepositoryException {
        executeSql(dbConnection, Util.BUNDLE_ID, SCRIPTS + "calmTables.sql"); //$NON-NLS-1$
    }

    /**
     * Derby accepts GRANT only in a database with SQL authorization
     * ({@value #SQL_AUTHORIZATION}=true). Without it every user reads every table, so the grants
     * are skipped; they are always written. A refused grant is logged and passed.
     */
    public void grantDataWarehouseCoreReadAccess(Connection dbConnection, boolean onDrop) throws TeamRepositoryException {
        if (grantsApply(dbConnection)) {
            executeSqlIgnoringGrantAndUserErrors(dbConnection, Util.BUNDLE_ID, SCRIPTS + "coreGrant.sql"); //$NON-NLS-1$
        }
    }

    public void grantDataWarehouseCALMReadAccess(Connection dbConnection, boolean onDrop) throws TeamRepositoryException {
        if (grantsApply(dbConnection)) {
            executeSqlIgnoringGrantAndUserErrors(dbConnection, Util.BUNDLE_ID, SCRIPTS + "calmGrant.sql"); //$NON-NLS-1$
        }
    }

    /**
     * @return true when writing, or when the database has SQL authorization: by the system
     *         property, which Derby lets win, else by the database property
     */
    private boolean grantsApply(Connection connection) throws TeamRepositoryException {
        if (getWriter() != null || connection == null) {
            return true;
        }
        String value = System.getProperty(SQL_AUTHORIZATION);
        if (value == null) {
            try (PreparedStatement statement = connection.prepareStatement("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY(?)")) { //$NON-NLS-1$
                statement.setString(1, SQL_AUTHORIZATION);
                try (ResultSet result = statement.executeQuery()) {
                    value = result.next() ? result.getString(1) : null;
                }
            } catch (SQLException e) {
                throw new TeamRepositoryException(e);
            }
        }
        if (!Boolean.parseBoolean(value)) {
            getLog().info("The data warehouse has no SQL authorization: every user reads its tables, no GRANT is run."); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * Upgrades the core tables from {@link #PREVIOUS_CORE_VERSION} to the current one.
     *
     * @return the version reached
     */
    public String migrateDataWarehouseCoreTables(Connection dbConnection, String dwSchema) throws TeamRepositoryException {
        executeSql(dbConnection, Util.BUNDLE_ID, SCRIPTS + "coreUpgrade.sql"); //$NON-NLS-1$
        return DataWarehouseFunctions.CURRENT_CORE_STRING_VERSION;
    }

    /**
     * Upgrades the CALM tables from {@link #PREVIOUS_CALM_VERSION} to the current one.
     *
     * @return the version reached
     */
    public String migrateDataWarehouseCALMTables(Connection dbConnection, String calmSchema) throws TeamRepositoryException {
        executeSql(dbConnection, Util.BUNDLE_ID, SCRIPTS + "calmUpgrade.sql"); //$NON-NLS-1$
        return DataWarehouseFunctions.CURRENT_CALM_STRING_VERSION;
    }

    /** Puts the schema names of the prefix in place of their placeholders. */
    @Override
    protected String preProcessSql(String sql) throws TeamRepositoryException {
        String prefix = getSchemaPrefix();
        sql = replace(sql, "${CFG}", DataWarehouseFunctions.getConfigSchema(prefix)); //$NON-NLS-1$
        sql = replace(sql, "${ODS}", DataWarehouseFunctions.getOdsSchema(prefix)); //$NON-NLS-1$
        sql = replace(sql, "${DW}", DataWarehouseFunctions.getDwSchema(prefix)); //$NON-NLS-1$
        return replace(sql, "${CALM}", DataWarehouseFunctions.getCalmSchema(prefix)); //$NON-NLS-1$
    }
}
