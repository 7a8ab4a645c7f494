package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Calendar;

/**
 * <b>Warning:</b> This class is meant to be subclassed by implementations of
 * {@link ISnapshotService} and its subclasses that also need to perform a task
 * periodically with a delay between runs. It uses the properties of the
 * implementation of the {@link ISnapshotService} to determine the next time in
 * the future that the task should be run. It must be subclassed with the
 * implementation of the {@link #getSnapshotService()} method to provide this
 * {@link ISnapshotService}.
 * 
 * <p>
 * This is for the task to run on a particular hour in the day. The task runs
 * once a day.
 * 
 */
public abstract class AbstractSnapshotTask extends AbstractExclusiveTask
{
    /**
     * Shared by every subclass. It holds the largest default delay reported so far and stays -1
     * until getFixedDelay first runs. Read and written only while holding lock.
     */
    private static long maxDelay = -1;

    private static final int MILLIS_IN_ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Gets the {@link ISnapshotService} used by this task, or
     * <code>null</code>.
     * 
     * @return the {@link ISnapshotService} in service
     */
    protected abstract ISnapshotService getSnapshotService();

    @Override
    public long getFixedDelay()
    {
        // This task's default delay is offered as a candidate for the shared maximum. The value
        // returned is still the superclass's fixed delay.
        long delay = getDefaultDelay();
        synchronized (lock)
        {
            if (delay > maxDelay)
            {
                maxDelay = delay;
            }
        }
        return super.getFixedDelay();
    }

    @Override
    protected long getNextTime(long now)
    {
        ISnapshotService service = getSnapshotService();
        if (service == null)
        {
            return super.getNextTime(now);
        }

        int hour;
        try
        {
            hour = service.getDataWarehouseService().getSnapshotHour();
        }
        catch (TeamRepositoryException e)
        {
            hour = -1;
        }
        // Only hours 1 to 24 are used. A failed lookup (-1) or any other value falls back to the
        // superclass schedule.
        if (hour < 1 || hour > 24)
        {
            return super.getNextTime(now);
        }

        Calendar snapshot = Calendar.getInstance();
        snapshot.setTimeInMillis(now);
        // Hour h maps to the last millisecond of hour h-1. For example, hour 3 gives 02:59:59.999
        // and hour 24 gives 23:59:59.999.
        snapshot.set(Calendar.HOUR_OF_DAY, hour - 1);
        snapshot.set(Calendar.MINUTE, 59);
        snapshot.set(Calendar.SECOND, 59);
        snapshot.set(Calendar.MILLISECOND, 999);
        long time = snapshot.getTimeInMillis();
        // If that moment is now or already past today, the run moves to that time on the next day.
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
        ISnapshotService service = getSnapshotService();
        if (service == null)
        {
            return System.currentTimeMillis();
        }
        try
        {
            return service.getDataWarehouseService().getCurrentTime();
        }
        catch (TeamRepositoryException e)
        {
            // If the service clock cannot be read, the local clock is used.
            return System.currentTimeMillis();
        }
    }

    /**
     * Returns the maximum delay between successive repetitions of this task.
     * 
     * @return the maximum delay
     */
    public static long getMaxDelay()
    {
        synchronized (lock)
        {
            return maxDelay;
        }
    }

    @Override
    public void stopExecuting()
    {
        ISnapshotService service = getSnapshotService();
        if (service == null)
        {
            return;
        }
        service.stopExecuting();
    }

    @Override
    protected final void run() throws TeamRepositoryException
    {
        ISnapshotService service = getSnapshotService();
        if (service == null)
        {
            return;
        }
        service.updateData();
    }

}
