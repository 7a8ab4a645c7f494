package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.Map;
import java.util.Set;

/**
 * Service mechanism for servers to provide logic needed for performing rename.
 */
public interface IServerRenameService extends IExtensionService {
	
	/**
	 * Rename the URI everywhere it might show up in the given snapshot.
	 * 
	 * @param oldUri
	 * @param newUri
	 * @param repositoryIds the list of repository ids in this shared repository farm
	 * @throws TeamRepositoryException 
	 */
	public void renamePublicURI(String oldUri, String newUri, Map<String, Set<Long>> repositoryIds) throws TeamRepositoryException;
	
	/**
	 * Get the ServerRenameService's current SnapshotType
	 * @return ServerRenameService's current SnapshotType
	 */
	public ISnapshotService.SnapshotType getSnapshotType();

	/**
	 * Set the ServerRenameService's current SnapshotType
	 */
	public void setSnapshotType(ISnapshotService.SnapshotType snapshotType);
	
	/**
	 * Return the RepositoryRootId that should be used when renaming data in this server
	 * @return the RepositoryRootId to use for this rename; or null if there is no override being used.
	 */
	public UUID getRepoRootIdOverride();
	
	/**
	 * Set the RepositoryRootId that should be used when renaming data in this server
	 * @param repoRootId the RepositoryRootId
	 */
	public void setRepoRootIdOverride(UUID repoRootId);
}
