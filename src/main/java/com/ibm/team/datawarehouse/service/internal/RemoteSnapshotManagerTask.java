/*
 * Runs the daily refresh of all remote snapshot data, timed to the last millisecond before the
 * configured snapshot hour. getNextTime reads that hour from the internal data warehouse service
 * and uses the parent schedule when it is outside 1 to 24 or cannot be read. getCurrentTime takes
 * the clock from the same service and falls back to the system clock. run does work only on a Jazz
 * Team Server or a standalone server.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.AbstractExclusiveTask;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.util.Calendar;

@AwareOfApplicationMigrationMode
public final class RemoteSnapshotManagerTask extends AbstractExclusiveTask
{

    private static final String TASK_ID = "RemoteSnapshotManagerTask";

    private static final int MILLIS_IN_ONE_DAY = 24 * 60 * 60 * 1000;

    @Override
    protected final void run() throws TeamRepositoryException
    {
        if (getServerDescriptionService().isThisJazzTeamServer() || getServerDescriptionService().isThisStandalone())
        {
            getService(IInternalDataWarehouseService.class).updateAllRemoteSnapshotData();
        }
    }

    @Override
    protected long getNextTime(long now)
    {
        int hour;
        try
        {
            hour = getInternalDataWarehouseService().getSnapshotHour();
        }
        catch (TeamRepositoryException e)
        {
            // -1 is outside the accepted range, so a failed read falls back to the parent
            // schedule.
            hour = -1;
        }
        if (hour < 1 || hour > 24)
        {
            return super.getNextTime(now);
        }

        Calendar snapshot = Calendar.getInstance();
        snapshot.setTimeInMillis(now);
        // Hour h maps to hour-of-day h-1 at 59:59.999, so hour 3 gives 02:59:59.999 and hour 24
        // gives 23:59:59.999.
        snapshot.set(Calendar.HOUR_OF_DAY, hour - 1);
        snapshot.set(Calendar.MINUTE, 59);
        snapshot.set(Calendar.SECOND, 59);
        snapshot.set(Calendar.MILLISECOND, 999);
        long time = snapshot.getTimeInMillis();
        // A moment equal to now also moves to the next day. For example, at 10:00 with hour 3 the
        // next run is tomorrow at 02:59:59.999.
        if (time > now)
        {
            return time;
        }
        else
        {
            snapshot.add(Calendar.DAY_OF_MONTH, 1);
            return snapshot.getTimeInMillis();
        }
    }

    @Override
    protected long getCurrentTime()
    {
        try
        {
            return getInternalDataWarehouseService().getCurrentTime();
        }
        catch (TeamRepositoryException e)
        {
            return System.currentTimeMillis();
        }

    }

    public String getTaskId()
    {
        return TASK_ID;
    }

    private IServerDescriptionService getServerDescriptionService()
    {
        return getService(IServerDescriptionService.class);
    }

    private IInternalDataWarehouseService getInternalDataWarehouseService()
    {
        return getService(IInternalDataWarehouseService.class);
    }
    

}
