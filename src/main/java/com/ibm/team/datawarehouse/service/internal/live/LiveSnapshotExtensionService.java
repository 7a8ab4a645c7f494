package com.ibm.team.datawarehouse.service.internal.live;

import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.live.ILiveSnapshotService;
import com.ibm.team.repository.service.AbstractService;

/**
 * This is the implementation of the live snapshot extension service, that
 * exposes the live snapshot service as the snapshot service.
 */
public class LiveSnapshotExtensionService extends AbstractService implements
		ISnapshotExtensionService {

	/**
	 * The cast holds only while the service registered for ILiveSnapshotService also implements
	 * ISnapshotService.
	 */
	@Override
	public ISnapshotService getSnapshotService() {
		return (ISnapshotService)getService(ILiveSnapshotService.class);
	}

}
