/*
 * Extends the remote snapshot service contract with two string constants: the snapshot's name and
 * a fixed resource identifier.
 */
package com.ibm.team.datawarehouse.service.validation;

import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;

public interface IValidationRemoteSnapshotService extends IRemoteSnapshotService {
   String SNAPSHOT_NAME = "VALIDATION_REMOTE_SNAPSHOT";

   public static final String VALIDATION_RESOURCE_ID = "_UhSf0Vh4EeOGh4tRo_PP7g";

}
