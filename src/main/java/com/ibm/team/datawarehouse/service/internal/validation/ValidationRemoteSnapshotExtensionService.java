/*
 * Snapshot extension that supplies the validation remote snapshot service, fetched with getService
 * on every call.
 */
package com.ibm.team.datawarehouse.service.internal.validation;

import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.validation.IValidationRemoteSnapshotService;
import com.ibm.team.repository.service.AbstractService;

public class ValidationRemoteSnapshotExtensionService extends AbstractService implements ISnapshotExtensionService {

	@Override
	public ISnapshotService getSnapshotService() {
		return getService(IValidationRemoteSnapshotService.class);
	}

}
