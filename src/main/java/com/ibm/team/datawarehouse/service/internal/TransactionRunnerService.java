/*
 * Runs caller-supplied JDBC work inside repository transactions, handing the runnable the
 * connection of the transaction's mediator. Reads go through a read-uncommitted transaction and
 * writes through runInTransaction, optionally with auto-commit switched on while the runnable
 * runs. The database provider reported is the one used by the repository's persistent mapping
 * service.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Connection;
import java.sql.SQLException;

public class TransactionRunnerService extends AbstractService implements ITransactionRunnerService, IDataWarehouseProvider {

	public TransactionRunnerService() {
	}

	@Override
	public Object read(final ITransactionRunner.IRunnable runnable) throws TeamRepositoryException {
		IInternalPrimitiveTransactionService service = getTransactionService();
		return service.runReadUncommittedTransaction(new IRepositoryRunnable() {
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The mediator is cast to the relational mediator to reach its JDBC connection, so
				// the transaction service has to supply that kind of mediator.
				Connection connection = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
				return runnable.run(connection);
			}
		});
	}

	@Override
	public Object write(final ITransactionRunner.IRunnable runnable, final boolean autoCommit) throws TeamRepositoryException {
		IInternalPrimitiveTransactionService service = getTransactionService();
		return service.runInTransaction(false, new IRepositoryRunnable() {
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Connection connection = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
				// With auto-commit requested, the connection's previous setting is saved and
				// restored in finally, so the transaction's connection returns to its earlier mode
				// even when the runnable throws.
				if (autoCommit) {
					try {
						boolean previousAutoCommit = connection.getAutoCommit();
						try {
							connection.setAutoCommit(true);
							return runnable.run(connection);
						} finally {
							connection.setAutoCommit(previousAutoCommit);
						}
					} catch (SQLException e) {
						// A SQLException raised in this block, such as from reading or changing
						// the auto-commit setting, is rethrown as a TeamRepositoryException, the
						// only checked exception run declares.
						throw new TeamRepositoryException(e);
					}
				} else {
					return runnable.run(connection);
				}
			}
		});
	}

	/**
	 * The local provider works on the repository database, so its provider is the repository's.
	 */
	@Override
	public IDbProvider getDbProvider() {
		return getService(IPersistentMappingService.class).getDbProvider();
	}

	private IInternalPrimitiveTransactionService getTransactionService() {
		// The service is looked up on each call rather than kept in a field.
		return getService(IInternalPrimitiveTransactionService.class);
	}
}
