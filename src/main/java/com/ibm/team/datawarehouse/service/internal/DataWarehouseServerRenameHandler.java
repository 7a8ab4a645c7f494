/*
 * Passes a server's public URI changes to the rename service of each snapshot known to the
 * metadata service. For every snapshot that has a rename service, each old/new URI pair goes to it
 * through renamePublicURI, with the repository root id set as an override only for that call.
 * Remote rename services are skipped unless the provider is remote and warehouse jobs are enabled.
 * They are also skipped when they report jtsOnly on a server that is neither the team server nor
 * standalone, or when canRun is false.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.IRemoteDatabaseService;
import com.ibm.team.datawarehouse.service.IRemoteServerRenameService;
import com.ibm.team.datawarehouse.service.IServerRenameService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.mapping.AbstractServerRenameHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataWarehouseServerRenameHandler extends AbstractServerRenameHandler {

	public DataWarehouseServerRenameHandler() {
		super();
	}

	public void handleRenameEvent(Map<String, String> urlChanges) throws TeamRepositoryException {
		IMetaDataService metaDataService = getMetaDataService();
		boolean remote = IInternalDataWarehouseService.ProviderType.remote.equals(metaDataService.getProviderType());

		boolean enabled = metaDataService.isDataWarehouseJobsEnabled();
		IServerDescriptionService sds = getServerDescriptionService();
		boolean isJts = sds.isThisJazzTeamServer()
				|| sds.isThisStandalone();

		UUID repoRootId = getRepoRootId();
		for (String snapshotName : metaDataService.getSnapshotNames()) {
			IServerRenameService renameService = metaDataService.getServerRenameService(snapshotName);
			if (renameService != null) {
				// One map per snapshot is shared by all URI pairs of that snapshot and handed to
				// every renamePublicURI call.
				Map<String, Set<Long>> processedRowIds = new HashMap<String, Set<Long>>(100);
				for (Map.Entry<String, String> entry: urlChanges.entrySet()) {
					String oldURI = entry.getKey();
					String newURI = entry.getValue();
					// These checks sit outside the try, so a null or empty URI aborts the whole
					// rename with an unwrapped IllegalArgumentException.
					if (oldURI == null || oldURI.length() == 0)
						throw new IllegalArgumentException();
					if (newURI == null || newURI.length() == 0)
						throw new IllegalArgumentException();
					try {
						renameService.setRepoRootIdOverride(repoRootId);
						if (renameService instanceof IRemoteServerRenameService) {
							// A continue inside the try still runs the finally block, so the
							// override is cleared for skipped services too.
							if (!remote || !enabled)
								continue;
							IRemoteServerRenameService remoteRename = (IRemoteServerRenameService) renameService;
							if (!isJts && remoteRename.jtsOnly())
								continue;
							if (!remoteRename.canRun())
								continue;
						}
						renameService.renamePublicURI(oldURI, newURI, processedRowIds);
					} catch (Exception e) {
						// The first failure stops all remaining pairs and snapshots;
						// non-repository exceptions are wrapped so callers see one exception type.
						if (e instanceof TeamRepositoryException)
							throw (TeamRepositoryException) e;
						throw new TeamRepositoryException(e);
					} finally {
						renameService.setRepoRootIdOverride(null);
					}
				}
			}
		}
	}

	public Map<Class, Map<String, String>> getTeamServerPropertiesConfigurationFileChanges() {
		return null;
	}

	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}
	
	private IMetaDataService getMetaDataService() {
		IMetaDataService mds = getService(IMetaDataService.class);
		try {
			IRemoteDatabaseService rds = getRemoteDatabaseService();
			// If the remote database settings cannot be read, the error is only logged and the
			// metadata service is still returned and used.
			mds.setDbProperties(rds.getDbProvider().getName(), rds.getSchemaPrefix());
		} catch (TeamRepositoryException e) {
			getLog().error(e);
		}
		return mds;
	}
	
	private IRemoteDatabaseService getRemoteDatabaseService() {
		return getService(IRemoteDatabaseService.class);
	}

}
