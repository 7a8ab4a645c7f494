package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.AbstractDataWarehouseDbProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;

import java.sql.Connection;

/**
 * The data warehouse steps for Apache Derby.
 */
public class DerbyDataWarehouseDbProvider extends AbstractDataWarehouseDbProvider implements IDbProvider {

    public String getName() {
        return "DERBY"; //$NON-NLS-1$
    }

    public String getColumnType(int sqlType) {
        throw new UnsupportedOperationException();
    }

    public boolean storesLongsForTimestamps() {
        return false;
    }

    public void collectStatistics(ISchema schema, Connection connection) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void setupDataWarehouseCoreSpace(Connection dbConnection) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void setupDataWarehouseCALMSpace(Connection dbConnection) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void createDataWarehouseCoreTables(Connection dbConnection) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void createDataWarehouseCALMTables(Connection dbConnection) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void grantDataWarehouseCoreReadAccess(Connection dbConnection, boolean onDrop) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void grantDataWarehouseCALMReadAccess(Connection dbConnection, boolean onDrop) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public String migrateDataWarehouseCoreTables(Connection dbConnection, String dwSchema) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public String migrateDataWarehouseCALMTables(Connection dbConnection, String calmSchema) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }
}
