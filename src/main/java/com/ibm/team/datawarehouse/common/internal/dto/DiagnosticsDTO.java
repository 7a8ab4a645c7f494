package com.ibm.team.datawarehouse.common.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * The result of checking the connection to one registered application.
 */
public interface DiagnosticsDTO extends EObject {

    String getLocation();

    void setLocation(String location);

    String getName();

    void setName(String name);

    boolean isValid();

    void setValid(boolean valid);
}
