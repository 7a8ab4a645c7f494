package com.ibm.team.datawarehouse.service.internal.common;

import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.common.ICommonRemoteSnapshotService;
import com.ibm.team.repository.service.AbstractService;

/**
 * CommonRemoteSnapshotExtensionService
 *
 * This class serves as an extension service that exposes the common remote snapshot service.
 *
 */
public class CommonRemoteSnapshotExtensionService extends AbstractService
		implements ISnapshotExtensionService {

	/**
	 * Constructor
	 */
	public CommonRemoteSnapshotExtensionService() {
		//Implicit call to super implicitly made
	}

	/**
	 * @inheritDoc ISnapshotExtensionService.getSnapshotService Exposes the snapshot service for the extension
	 */
	@Override
	public ISnapshotService getSnapshotService() {
		// The object registered for ICommonRemoteSnapshotService must also be an ISnapshotService,
		// or this cast throws ClassCastException.
		return (ISnapshotService) getService(ICommonRemoteSnapshotService.class);
	}
}
