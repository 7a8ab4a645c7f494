package com.ibm.team.datawarehouse.service;

/**
 * Service interface for data warehouse extension of snapshots.
 */
public interface ISnapshotExtensionService extends IExtensionService {

	/**
	 * Return the extension's snapshot service.
	 * 
	 * @return
	 */
	public ISnapshotService getSnapshotService();
	
}
