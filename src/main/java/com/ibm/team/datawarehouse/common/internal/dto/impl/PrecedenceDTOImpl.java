/*
 * Wraps a single precedence string in the PRECEDENCE_DTO feature. The getter and setter read and
 * write it through eGet and eSet.
 */
package com.ibm.team.datawarehouse.common.internal.dto.impl;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.internal.dto.DtoPackage;
import com.ibm.team.datawarehouse.common.internal.dto.PrecedenceDTO;

public class PrecedenceDTOImpl extends EObjectImpl implements PrecedenceDTO {

    protected PrecedenceDTOImpl() {
        eSetClass(DtoPackage.PRECEDENCE_DTO);
    }

    public String getPrecedence() {
        return (String) eGet(DtoPackage.PRECEDENCE_DTO__PRECEDENCE);
    }

    public void setPrecedence(String precedence) {
        eSet(DtoPackage.PRECEDENCE_DTO__PRECEDENCE, precedence);
    }
}
