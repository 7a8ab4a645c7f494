package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IRemoteDatabaseService;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

/**
 * The data warehouse database: opened from the configured JDBC location ("jdbc.location"), with
 * the configured schema prefix and report user. It is also the "remote" data warehouse provider.
 */
public class RemoteDatabaseService extends AbstractService implements IRemoteDatabaseService, IDataWarehouseProvider {

    /** The files generateDdlScripts and generateUpgradeScripts write; run them in this order. */
    static final String CREATE_CORE = "createCore.sql"; //$NON-NLS-1$
    static final String CREATE_CALM = "createCalm.sql"; //$NON-NLS-1$
    static final String UPGRADE_CORE = "upgradeCore.sql"; //$NON-NLS-1$
    static final String UPGRADE_CALM = "upgradeCalm.sql"; //$NON-NLS-1$
    static final String GRANT = "grantReadAccess.sql"; //$NON-NLS-1$

    /** The write options of the script generators (name:value): they replace the configured values. */
    static final String OPTION_SCHEMA_PREFIX = "schemaPrefix"; //$NON-NLS-1$
    static final String OPTION_REPORT_USER = "reportUser"; //$NON-NLS-1$

    private static final String SYSCONFIG_INFO = "SYSCONFIG_INFO"; //$NON-NLS-1$

    private DerbyDataWarehouseDbProvider provider;

    public synchronized IDbProvider getDbProvider() throws TeamRepositoryException {
        if (provider == null) {
            provider = new DerbyDataWarehouseDbProvider();
        }
        configure(provider);
        return provider;
    }

    /** @return a provider of its own for one job, which may set its writer */
    private DerbyDataWarehouseDbProvider newProvider() throws TeamRepositoryException {
        return configure(new DerbyDataWarehouseDbProvider());
    }

    private DerbyDataWarehouseDbProvider configure(DerbyDataWarehouseDbProvider provider) throws TeamRepositoryException {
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

    /**
     * The configured prefix in upper case, as the scripts create the schemas unquoted and the
     * plug-in's SQL quotes their names.
     */
    public String getSchemaPrefix() throws TeamRepositoryException {
        return checkPrefix(getStringConfigProperty("schema.prefix")); //$NON-NLS-1$
    }

    /** @return the prefix in upper case, "" for none */
    private static String checkPrefix(String prefix) throws TeamRepositoryException {
        prefix = prefix == null ? "" : prefix.trim().toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
        if (!prefix.matches("([A-Z][A-Z0-9_]*)?")) { //$NON-NLS-1$
            throw new TeamRepositoryException("The schema prefix is not a name of letters, digits and underscores: " + prefix); //$NON-NLS-1$
        }
        return prefix;
    }

    /** Derby has no table spaces: the table space names are empty. */
    public String getOdsTableSpaceName() throws TeamRepositoryException {
        return ""; //$NON-NLS-1$
    }

    public String getOdsIndexSpaceName() throws TeamRepositoryException {
        return ""; //$NON-NLS-1$
    }

    public String getStarTableSpaceName() throws TeamRepositoryException {
        return ""; //$NON-NLS-1$
    }

    public String getStarIndexSpaceName() throws TeamRepositoryException {
        return ""; //$NON-NLS-1$
    }

    public String getTemporaryTableSpaceName() throws TeamRepositoryException {
        return ""; //$NON-NLS-1$
    }

    /**
     * Creates the parts of the warehouse that are missing: the core schemas and tables when there
     * is no SYSCONFIG_INFO table, the CALM schema and tables when there is no CALM version row;
     * then grants the report user read access.
     */
    public void createRemoteSchemas() throws TeamRepositoryException {
        final DerbyDataWarehouseDbProvider provider = newProvider();
        final String configSchema = DataWarehouseFunctions.getConfigSchema(getSchemaPrefix());
        read(new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                boolean core = !tableExists(connection, configSchema, SYSCONFIG_INFO);
                if (core) {
                    provider.setupDataWarehouseCoreSpace(connection);
                    provider.createDataWarehouseCoreTables(connection);
                }
                boolean calm = DataWarehouseFunctions.getCurrentCALMNumericVersion(connection, configSchema) < 0;
                if (calm) {
                    provider.setupDataWarehouseCALMSpace(connection);
                    provider.createDataWarehouseCALMTables(connection);
                }
                if (!core && !calm) {
                    getLog().info("The data warehouse exists already in " + configSchema); //$NON-NLS-1$
                }
                provider.grantDataWarehouseCoreReadAccess(connection, false);
                provider.grantDataWarehouseCALMReadAccess(connection, false);
                provider.performAdditionalCreationSteps(connection);
                return null;
            }
        });
    }

    /**
     * Writes the statements of createRemoteSchemas into {@value #CREATE_CORE},
     * {@value #CREATE_CALM} and {@value #GRANT} in the output folder.
     */
    public void generateDdlScripts(String outputFolder, Map<String, String> generatorOptions) throws TeamRepositoryException {
        final DerbyDataWarehouseDbProvider provider = newScriptProvider(generatorOptions);
        writeScript(provider, outputFolder, CREATE_CORE, new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                provider.setupDataWarehouseCoreSpace(connection);
                provider.createDataWarehouseCoreTables(connection);
                return null;
            }
        });
        writeScript(provider, outputFolder, CREATE_CALM, new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                provider.setupDataWarehouseCALMSpace(connection);
                provider.createDataWarehouseCALMTables(connection);
                return null;
            }
        });
        writeGrantScript(provider, outputFolder);
    }

    /**
     * Upgrades a warehouse of the previous version, core and CALM each, to the version the update
     * run checks, and grants read access to the new tables. A warehouse of the current version is
     * left as it is.
     */
    public void upgradeRemoteSchemas() throws TeamRepositoryException {
        final DerbyDataWarehouseDbProvider provider = newProvider();
        final String prefix = getSchemaPrefix();
        final String configSchema = DataWarehouseFunctions.getConfigSchema(prefix);
        read(new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                if (!tableExists(connection, configSchema, SYSCONFIG_INFO)) {
                    throw new TeamRepositoryException("There is no data warehouse in " + configSchema + " to upgrade."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                int core = DataWarehouseFunctions.getCurrentCoreNumericVersion(connection, configSchema);
                if (core < DataWarehouseFunctions.CURRENT_CORE_NUMERIC_VERSION) {
                    checkUpgradable("core", core, DerbyDataWarehouseDbProvider.PREVIOUS_CORE_VERSION); //$NON-NLS-1$
                    provider.migrateDataWarehouseCoreTables(connection, DataWarehouseFunctions.getDwSchema(prefix));
                }
                int calm = DataWarehouseFunctions.getCurrentCALMNumericVersion(connection, configSchema);
                if (calm < DataWarehouseFunctions.CURRENT_CALM_NUMERIC_VERSION) {
                    checkUpgradable("CALM", calm, DerbyDataWarehouseDbProvider.PREVIOUS_CALM_VERSION); //$NON-NLS-1$
                    provider.migrateDataWarehouseCALMTables(connection, DataWarehouseFunctions.getCalmSchema(prefix));
                }
                provider.grantDataWarehouseCoreReadAccess(connection, false);
                provider.grantDataWarehouseCALMReadAccess(connection, false);
                provider.performAdditionalMigrateSteps(connection);
                return null;
            }
        });
    }

    private static void checkUpgradable(String part, int version, int previous) throws TeamRepositoryException {
        if (version < previous) {
            throw new TeamRepositoryException("The " + part + " tables of the data warehouse have version " + version //$NON-NLS-1$ //$NON-NLS-2$
                    + "; the upgrade starts from version " + previous + '.'); //$NON-NLS-1$
        }
    }

    /**
     * Writes the statements that upgrade a warehouse of the previous version into
     * {@value #UPGRADE_CORE}, {@value #UPGRADE_CALM} and {@value #GRANT} in the output folder.
     */
    public void generateUpgradeScripts(String outputFolder, Map<String, String> generatorOptions) throws TeamRepositoryException {
        final DerbyDataWarehouseDbProvider provider = newScriptProvider(generatorOptions);
        final String prefix = provider.getSchemaPrefix();
        writeScript(provider, outputFolder, UPGRADE_CORE, new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                return provider.migrateDataWarehouseCoreTables(connection, DataWarehouseFunctions.getDwSchema(prefix));
            }
        });
        writeScript(provider, outputFolder, UPGRADE_CALM, new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                return provider.migrateDataWarehouseCALMTables(connection, DataWarehouseFunctions.getCalmSchema(prefix));
            }
        });
        writeGrantScript(provider, outputFolder);
    }

    /** @return a provider for writing scripts, with the write options over the configured values */
    private DerbyDataWarehouseDbProvider newScriptProvider(Map<String, String> options) throws TeamRepositoryException {
        DerbyDataWarehouseDbProvider provider = newProvider();
        provider.setWriteOptions(options);
        if (options != null && options.containsKey(OPTION_SCHEMA_PREFIX)) {
            provider.setSchemaPrefix(checkPrefix(options.get(OPTION_SCHEMA_PREFIX)));
        }
        if (options != null && options.get(OPTION_REPORT_USER) != null && !options.get(OPTION_REPORT_USER).isEmpty()) {
            provider.setReportUser(options.get(OPTION_REPORT_USER));
        }
        return provider;
    }

    private static void writeGrantScript(final DerbyDataWarehouseDbProvider provider, String outputFolder) throws TeamRepositoryException {
        writeScript(provider, outputFolder, GRANT, new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                provider.grantDataWarehouseCoreReadAccess(connection, false);
                provider.grantDataWarehouseCALMReadAccess(connection, false);
                return null;
            }
        });
    }

    /** Runs the steps with no connection and the provider writing their statements into the file. */
    private static void writeScript(DerbyDataWarehouseDbProvider provider, String outputFolder, String fileName, ITransactionRunner.IRunnable steps)
            throws TeamRepositoryException {
        try {
            Path file = Paths.get(outputFolder).resolve(fileName);
            Files.createDirectories(file.getParent());
            try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8))) {
                provider.setWriter(writer);
                steps.run(null);
            } finally {
                provider.setWriter(null);
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public void grantReadAccess() throws TeamRepositoryException {
        final DerbyDataWarehouseDbProvider provider = newProvider();
        read(new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                provider.grantDataWarehouseCoreReadAccess(connection, false);
                provider.grantDataWarehouseCALMReadAccess(connection, false);
                return null;
            }
        });
    }

    private static boolean tableExists(Connection connection, String schema, String table) throws TeamRepositoryException {
        try (ResultSet tables = connection.getMetaData().getTables(null, schema, table, null)) {
            return tables.next();
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }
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
