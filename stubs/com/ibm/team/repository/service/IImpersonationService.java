// Stand-in for the team server's API: runs code as another contributor.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.concurrent.ExecutionException;

/** Runs code as another contributor. */
public interface IImpersonationService {

    /** Code to run as another contributor. */
    interface ImpersonationRunnable {
        void run() throws Exception;
    }

    /**
     * Runs the runnable synchronously as the given contributor.
     *
     * @throws ExecutionException wrapping what the runnable threw
     */
    void runAs(IContributorHandle contributor, ImpersonationRunnable runnable) throws ExecutionException, TeamRepositoryException;
}
