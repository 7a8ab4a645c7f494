// Stand-in for the team server's API: unchecked internal repository error.
package com.ibm.team.repository.common;

/**
 * An unexpected internal failure of the repository (unchecked).
 */
public class InternalRepositoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalRepositoryException() {
        super();
    }
}
