// Stand-in for the team server's API: the scheduler that runs the declared scheduled tasks.
package com.ibm.team.server;

import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs each scheduled task on a daemon thread: {@code runTask()} after {@code getFixedDelay()}
 * seconds, then again after the delay the task answers once that run is done, until the server
 * stops. A failing run is logged and the task is scheduled again.
 */
final class Scheduler implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(Scheduler.class);

    private final ScheduledExecutorService executor;

    private Scheduler(int tasks) {
        executor = Executors.newScheduledThreadPool(Math.max(1, tasks), runnable -> {
            Thread thread = new Thread(runnable, "Scheduled task");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Schedules the tasks' first runs. */
    static Scheduler start(List<AbstractAutoScheduledTask> tasks) {
        Scheduler scheduler = new Scheduler(tasks.size());
        for (AbstractAutoScheduledTask task : tasks) {
            scheduler.scheduleNext(task);
        }
        return scheduler;
    }

    private void scheduleNext(AbstractAutoScheduledTask task) {
        if (executor.isShutdown()) {
            return;
        }
        long delay = task.getFixedDelay();
        LOG.debug("Next run of " + task.getTaskId() + " in " + delay + " s");
        executor.schedule(() -> HostServices.runAsServer(() -> run(task)), delay, TimeUnit.SECONDS);
    }

    private void run(AbstractAutoScheduledTask task) {
        try {
            TeamServer.invoke(task, AbstractAutoScheduledTask.class, "runTask");
        } catch (Exception e) {
            LOG.error("Scheduled task " + task.getTaskId() + " failed", e);
        }
        try {
            scheduleNext(task);
        } catch (RuntimeException e) {
            LOG.error("Scheduled task " + task.getTaskId() + " cannot be scheduled again", e);
        }
    }

    /** Stops scheduling; waits a while for a running task to end. */
    public void close() throws InterruptedException {
        executor.shutdownNow();
        executor.awaitTermination(30, TimeUnit.SECONDS);
    }
}
