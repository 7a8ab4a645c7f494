package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.service.internal.ITransactionRunnerService;
import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;

import java.util.Map;
import java.util.Set;

/**
 * A base class for server rename services that provides synchronized access to its settings
 *
 */
public abstract class AbstractServerRenameService extends AbstractService
		implements IServerRenameService {

	/**
	 * Snapshot type defaults to local; the root id override starts null and may be reset to null.
	 */
	private ISnapshotService.SnapshotType _snapshotType = ISnapshotService.SnapshotType.local;
	private UUID _repoRootId = null;
	/**
	 * Private lock guarding only the snapshot type and repository root override, so a value set on
	 * one thread is seen by getters on another.
	 */
	private final Object _lock = new Object();

	/**
	 * Throws an IllegalArgumentException if a parameter is not valid instead of relying on implementations to do this
	 */
	@Override
	public final void renamePublicURI(String oldPublicURI,
			String newPublicURI,
			Map<String, Set<Long>> processedRowIdsMap) throws TeamRepositoryException {

		// validate params
		if (oldPublicURI == null || oldPublicURI.trim().length() == 0) {
			// Old public URI to be replaced is not valid
			throw new IllegalArgumentException();
		}
		if (newPublicURI == null || newPublicURI.trim().length() == 0) {
			// New public URI is not valid
			throw new IllegalArgumentException();
		}

		// make sure trailing slashes and trim are applied
		String newURI = Util.ensureTrailingSlash(newPublicURI.trim());
		// Ensure trailing slash for old public URI
		String oldURI = Util.ensureTrailingSlash(oldPublicURI.trim());
		// pass it on...
		updatePublicURI(oldURI, newURI, processedRowIdsMap);
	}

	@Override
	public ISnapshotService.SnapshotType getSnapshotType() {
		synchronized (_lock) {
			return _snapshotType;
		}
	}

	@Override
	public void setSnapshotType(ISnapshotService.SnapshotType snapshotType) {
		synchronized (_lock) {
			_snapshotType = snapshotType;
		}
	}

	@Override
	public UUID getRepoRootIdOverride() {
		synchronized (_lock) {
			return _repoRootId;
		}
	}

	@Override
	public void setRepoRootIdOverride(UUID repoRootId) {
		// allow null to be used explicitly
		synchronized (_lock) {
			_repoRootId = repoRootId;
		}
	}

	/**
	 * Receives URIs already trimmed and passed through ensureTrailingSlash. renamePublicURI is
	 * final, so null or empty URIs never reach implementations.
	 */
	protected abstract void updatePublicURI(String oldPublicURI,
			String newPublicURI, Map<String, Set<Long>> processedRowIdsMap)
					throws TeamRepositoryException;

	protected Object read(ITransactionRunner.IRunnable runner) throws TeamRepositoryException {
		return getTransactionRunnerService().read(runner);
	}

	/**
	 * isAutoCommit is passed unchanged to the transaction runner service, which is looked up again
	 * on each call.
	 */
	protected Object write(ITransactionRunner.IRunnable runner, boolean isAutoCommit) throws TeamRepositoryException {
		return getTransactionRunnerService().write(runner, isAutoCommit);
	}

	private ITransactionRunnerService getTransactionRunnerService() {
		return getService(ITransactionRunnerService.class);
	}

}
