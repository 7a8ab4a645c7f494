package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IRemoteDatabaseService;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

/**
 * The data warehouse database: opened from the configured JDBC location ("jdbc.location"), with
 * the configured schema prefix and report user. It is also the "remote" data warehouse provider.
 */
public class RemoteDatabaseService extends AbstractService implements IRemoteDatabaseService, IDataWarehouseProvider {

    private DerbyDataWarehouseDbProvider provider;

    public synchronized IDbProvider getDbProvider() throws TeamRepositoryException {
        if (provider == null) {
            provider = new DerbyDataWarehouseDbProvider();
        }
        provider.setJdbcLocation(getStringConfigProperty("jdbc.location")); //$NON-NLS-1$
        provider.setSchemaPrefix(getSchemaPrefix());
        provider.setReportUser(getStringConfigProperty("report.user")); //$NON-NLS-1$
        return provider;
    }

    public Connection getConnection() throws TeamRepositoryException {
        try {
            return DriverManager.getConnection(getStringConfigProperty("jdbc.location")); //$NON-NLS-1$
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public void releaseConnection(Connection connection) throws TeamRepositoryException {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public String getSchemaPrefix() throws TeamRepositoryException {
        String prefix = getStringConfigProperty("schema.prefix"); //$NON-NLS-1$
        return prefix == null ? "" : prefix; //$NON-NLS-1$
    }

    public String getOdsTableSpaceName() throws TeamRepositoryException {
        return null;
    }

    public String getOdsIndexSpaceName() throws TeamRepositoryException {
        return null;
    }

    public String getStarTableSpaceName() throws TeamRepositoryException {
        return null;
    }

    public String getStarIndexSpaceName() throws TeamRepositoryException {
        return null;
    }

    public String getTemporaryTableSpaceName() throws TeamRepositoryException {
        return null;
    }

    public void createRemoteSchemas() throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void generateDdlScripts(String outputFolder, Map<String, String> generatorOptions) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void upgradeRemoteSchemas() throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void generateUpgradeScripts(String outputFolder, Map<String, String> generatorOptions) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void grantReadAccess() throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public Object read(ITransactionRunner.IRunnable runnable) throws TeamRepositoryException {
        Connection connection = getConnection();
        try {
            return runnable.run(connection);
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * With commit set each statement commits at once; otherwise the work commits at the end, or
     * rolls back when the runnable fails.
     */
    public Object write(ITransactionRunner.IRunnable runnable, boolean commit) throws TeamRepositoryException {
        Connection connection = getConnection();
        try {
            connection.setAutoCommit(commit);
            Object result = runnable.run(connection);
            if (!commit) {
                connection.commit();
            }
            return result;
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        } catch (TeamRepositoryException | RuntimeException e) {
            try {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException e1) {
                getLog().error(e1.getMessage(), e1);
            }
            throw e;
        } finally {
            releaseConnection(connection);
        }
    }

    public void updateStatistics(Connection dbConnection, String schemaName, String tableName) throws TeamRepositoryException {
        getDbProvider();
        provider.updateStatistics(dbConnection, schemaName, tableName);
    }
}
