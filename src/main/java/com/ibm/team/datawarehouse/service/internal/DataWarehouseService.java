package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.service.IDataWarehouseService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/**
 * Implements the public IDataWarehouseService without state of its own. Each call is forwarded to
 * IInternalDataWarehouseService, which is looked up again on every call.
 */
public class DataWarehouseService extends AbstractService implements IDataWarehouseService {

	public String[] fetchAllSnapshotNames() throws TeamRepositoryException {
		return getInternalDataWarehouseService().fetchAllSnapshotNames();
	}

	public ISnapshotDescriptor fetchSnapshotDescriptorByName(String snapshotName) throws TeamRepositoryException {
		return getInternalDataWarehouseService().fetchSnapshotDescriptorByName(snapshotName);
	}

	/**
	 * A fresh lookup through AbstractService.getService on each request, with no cached reference
	 * kept.
	 */
	private IInternalDataWarehouseService getInternalDataWarehouseService() {
		return getService(IInternalDataWarehouseService.class);
	}
}
