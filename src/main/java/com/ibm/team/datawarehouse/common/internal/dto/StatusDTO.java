package com.ibm.team.datawarehouse.common.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A status reported to clients: an id, a code, a message and, on failure, the error.
 */
public interface StatusDTO extends EObject {

    long getId();

    void setId(long id);

    void setCode(StatusCode code);

    void setMessage(String message);

    void setErrorStatus(Throwable errorStatus);
}
