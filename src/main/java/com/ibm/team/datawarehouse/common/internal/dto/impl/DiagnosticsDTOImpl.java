/*
 * Holds a diagnostics record (location, name and validity flag) in the EMF features of the
 * DIAGNOSTICS_DTO class. Each accessor reads or writes its feature through the reflective eGet and
 * eSet instead of Java fields.
 */
package com.ibm.team.datawarehouse.common.internal.dto.impl;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.internal.dto.DiagnosticsDTO;
import com.ibm.team.datawarehouse.common.internal.dto.DtoPackage;

public class DiagnosticsDTOImpl extends EObjectImpl implements DiagnosticsDTO {

    protected DiagnosticsDTOImpl() {
        // The EClass is set first because every eGet and eSet below resolves its feature against
        // that class.
        eSetClass(DtoPackage.DIAGNOSTICS_DTO);
    }

    public String getLocation() {
        return (String) eGet(DtoPackage.DIAGNOSTICS_DTO__LOCATION);
    }

    public void setLocation(String location) {
        eSet(DtoPackage.DIAGNOSTICS_DTO__LOCATION, location);
    }

    public String getName() {
        return (String) eGet(DtoPackage.DIAGNOSTICS_DTO__NAME);
    }

    public void setName(String name) {
        eSet(DtoPackage.DIAGNOSTICS_DTO__NAME, name);
    }

    public boolean isValid() {
        return (Boolean) eGet(DtoPackage.DIAGNOSTICS_DTO__VALID);
    }

    public void setValid(boolean valid) {
        eSet(DtoPackage.DIAGNOSTICS_DTO__VALID, valid);
    }
}
