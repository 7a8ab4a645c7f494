/*
 * Extends the snapshot service contract, adding only a constant that names its snapshot.
 */
package com.ibm.team.datawarehouse.service.live;

import com.ibm.team.datawarehouse.service.ISnapshotService;

public interface ILiveSnapshotService extends ISnapshotService {

	   String SNAPSHOT_NAME = "LIVE_SNAPSHOT";

}
