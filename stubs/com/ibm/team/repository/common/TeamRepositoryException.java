// Stand-in for the team server's API: the checked error type of the whole API.
package com.ibm.team.repository.common;

/**
 * The checked exception thrown by the repository API.
 */
public class TeamRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public TeamRepositoryException(String message) {
        super(message);
    }

    public TeamRepositoryException(Throwable cause) {
        super(cause);
    }

    public TeamRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
