package com.ibm.team.datawarehouse.common.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * The precedence of a remote snapshot update, handed to a task as transactional state.
 */
public interface PrecedenceDTO extends EObject {

    /**
     * @return the name of the precedence constant
     */
    String getPrecedence();

    void setPrecedence(String precedence);
}
