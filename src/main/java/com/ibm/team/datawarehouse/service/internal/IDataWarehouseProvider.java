/*
 * A transaction runner that can also supply the IDbProvider for the data warehouse database, and
 * may fail with TeamRepositoryException.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;

public interface IDataWarehouseProvider extends ITransactionRunner {
	IDbProvider getDbProvider() throws TeamRepositoryException;
}
