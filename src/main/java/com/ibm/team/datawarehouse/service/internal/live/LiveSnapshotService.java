/*
 * Live snapshot service that adds no members to AbstractSnapshotService beyond implementing
 * ILiveSnapshotService.
 */
package com.ibm.team.datawarehouse.service.internal.live;

import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.live.ILiveSnapshotService;

public class LiveSnapshotService extends AbstractSnapshotService implements ILiveSnapshotService {
}
