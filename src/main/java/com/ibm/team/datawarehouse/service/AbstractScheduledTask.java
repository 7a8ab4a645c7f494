package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IInterruptibleAsynchronousTask;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.util.Calendar;

/**
 * A class which calculates the next time that the task should run and updates the fixed delay accordingly.
 * Subclasses must implement the {@link #getCurrentTime()} method and the {@link #run()} method.
 *
 *
 */
public abstract class AbstractScheduledTask extends AbstractAutoScheduledTask implements
        IInterruptibleAsynchronousTask
{
	//The fixedDelay is only read and updated while holding the lock, so that
	//concurrent callers of getFixedDelay() see a single calculated value.

	//This value, when set to a value other than -1, contains the number of seconds
	//until the next execution, as returned by getFixedDelay().
	protected long fixedDelay = -1;

	//This is static to ensure all subclasses synchronize with each other.
	protected static Object lock = new Object();

    @Override
	public long getFixedDelay()
    {
		synchronized (lock)
		{
			// A cached delay is reused until runTask resets fixedDelay to -1.
			if (fixedDelay != -1)
				return fixedDelay;
			long delay = getDefaultDelay();

			//When the default delay is a full day, run just before midnight.
			//If that is less than an hour away, wait until the following day.
			if (delay == 24 * 60 * 60)
			{
				long currentTime = getCurrentTime();
				long nextTime = getNextTime(currentTime);

				// At 22:30:00.000 the next time is 23:59:59.999, so delay is 5399 seconds after
				// integer division. At 23:30 it would be 1799, under an hour, so 86400 is added
				// for 88199.
				delay = (nextTime - currentTime) / 1000;
				if (delay < 60 * 60)
					delay += 24 * 60 * 60;
				// Only the daily delay is cached; any other default is read again on each call.
				fixedDelay = delay;
			}
			return delay;
		}
	}

    /**
     * Returns the delay configured through
     * {@link AbstractAutoScheduledTask#getFixedDelay()}, without the adjustment
     * made by this class.
     *
     * @return a specified number of seconds between execution times.
     */
    protected long getDefaultDelay()
    {
    	return super.getFixedDelay();
    }

    /**
     * Returns the current time in milliseconds.
     * This must be implemented by subclasses and must be thread safe!
     *
     * @return the current time.
     */
    protected abstract long getCurrentTime();

    /**
	 * Returns the time at 11:59:59.999PM on the day of the given time.  This is used
	 * together with {@link #getCurrentTime()} to calculate the delay until the next run.
	 * @param currentTime the time right now.
	 * @return the time at 11:59:59.999PM.
	 */
	protected long getNextTime(long currentTime)
	{
		// Uses the default time zone, so the end of day is server-local.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTimeInMillis();
	}

	@Override
	protected void runTask() throws TeamRepositoryException
	{
		synchronized (lock)
		{
			// Cleared before running so the delay that scheduled this run is not reused.
			this.fixedDelay = -1;
		}
		try
		{
			run();
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so a failed run never reaches the scheduler.
			getLog().error(e.getMessage(), e);
		}
	}

	@Override
	public void stopExecuting()
	{
		//Nothing to do
	}

	@Override
	public int shouldKillAfter()
	{
		return 1000;
	}

	/**
	 * Performs the task to be done.
	 *
	 * @throws TeamRepositoryException
	 */
	protected abstract void run() throws TeamRepositoryException;
}
