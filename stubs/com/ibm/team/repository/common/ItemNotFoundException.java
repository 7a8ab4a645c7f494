// Stand-in for the team server's API: thrown when an item does not exist.
package com.ibm.team.repository.common;

/**
 * Signals that a requested item (or descriptor) does not exist.
 */
public class ItemNotFoundException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException(String message) {
        super(message);
    }
}
