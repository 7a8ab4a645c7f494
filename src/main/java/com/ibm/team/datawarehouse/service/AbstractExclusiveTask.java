package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * An extension of the AbstractScheduledTask which ensures that only a single instance of
 * the task is executing at a time.  If another instance is still running, the task is
 * rescheduled to try again in 5 minutes.
 *
 */
public abstract class AbstractExclusiveTask extends AbstractScheduledTask
{
	//Only read and written while synchronizing against lock
	private static boolean executing = false;

	@Override
	protected final void runTask() throws TeamRepositoryException
	{
		synchronized (lock)
		{
			// executing is static, so a running instance of any subclass blocks every other. A
			// blocked call skips run and asks for a retry in 300 seconds.
			if (executing)
			{
				this.fixedDelay = 5 * 60;
				return;
			}

			// Cleared so the next getFixedDelay recalculates once this run starts.
			this.fixedDelay = -1;

			executing = true;
		}
		try
		{
			try
			{
				run();
			}
			catch (Exception e)
			{
				getLog().error(e.getMessage(), e);
			}
		}
		finally
		{
			synchronized (lock)
			{
				executing = false;
			}
		}
	}
}
