// Stand-in for the team server's API: asynchronous task that can be asked to stop.
package com.ibm.team.repository.service;

/** An asynchronous task that can be asked to stop. */
public interface IInterruptibleAsynchronousTask {

    /** Asks the running task to stop. */
    void stopExecuting();

    /** Milliseconds to wait after {@link #stopExecuting()} before the task is killed. */
    int shouldKillAfter();
}
