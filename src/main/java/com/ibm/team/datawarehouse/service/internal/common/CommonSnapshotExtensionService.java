/*
 * Supplies the snapshot extension's snapshot service by fetching the service registered under
 * ICommonSnapshotService and returning it as ISnapshotService.
 */
package com.ibm.team.datawarehouse.service.internal.common;

import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.common.ICommonSnapshotService;
import com.ibm.team.repository.service.AbstractService;

public class CommonSnapshotExtensionService extends AbstractService
		implements ISnapshotExtensionService {

	@Override
	public ISnapshotService getSnapshotService() {
		// The cast throws ClassCastException if the fetched object does not implement
		// ISnapshotService.
		return (ISnapshotService) getService(ICommonSnapshotService.class);
	}

}
