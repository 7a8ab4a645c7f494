/*
 * Scheduled task that, when run, asks the common snapshot service to refresh its data. Its current
 * time comes from the data warehouse service when that service can be reached, and from the local
 * clock otherwise.
 */
package com.ibm.team.datawarehouse.service.internal.common;

import com.ibm.team.datawarehouse.service.AbstractScheduledTask;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.common.ICommonSnapshotService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;

@AwareOfApplicationMigrationMode
public class CommonSnapshotTask extends AbstractScheduledTask {
    /**
     * the id of the task
     */
    private static final String TASK_ID = "CommonSnapshotTask"; //$NON-NLS-1$

    /**
     * the constructor
     */
    public CommonSnapshotTask() {
        super();
    }

    public String getTaskId() {
        return TASK_ID;
    }

    /**
     * Gets the current time from the data warehouse, falling back to the local clock
     * @see com.ibm.team.datawarehouse.service.AbstractScheduledTask#getCurrentTime()
     */
    protected long getCurrentTime() {
    	// A TeamRepositoryException from the service lookup or from the warehouse time call is
    	// swallowed, and the method falls through to the local clock.
    	try {
    		ICommonSnapshotService snapshotSvc = getService(ICommonSnapshotService.class);
			return snapshotSvc.getDataWarehouseService().getCurrentTime();
		} catch (TeamRepositoryException e) {
		}
		return System.currentTimeMillis();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.AbstractScheduledTask#run()
     */
    protected final void run() throws TeamRepositoryException {
    	// The registered ICommonSnapshotService is cast to ISnapshotService, so a registration of
    	// another type fails here with ClassCastException. A null lookup result skips the update
    	// without error.
    	ISnapshotService snapshotService = (ISnapshotService)getService(ICommonSnapshotService.class);
    	if(snapshotService != null) {
    		snapshotService.updateData();
    	}
    }
}
