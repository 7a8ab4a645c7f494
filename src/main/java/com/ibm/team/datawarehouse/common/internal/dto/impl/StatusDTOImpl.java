/*
 * Reports a status as EMF features of STATUS_DTO: a numeric id, a StatusCode, a message and an
 * error Throwable.
 */
package com.ibm.team.datawarehouse.common.internal.dto.impl;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.internal.dto.DtoPackage;
import com.ibm.team.datawarehouse.common.internal.dto.StatusCode;
import com.ibm.team.datawarehouse.common.internal.dto.StatusDTO;

public class StatusDTOImpl extends EObjectImpl implements StatusDTO {

    protected StatusDTOImpl() {
        eSetClass(DtoPackage.STATUS_DTO);
    }

    public long getId() {
        // The id is stored as a Long and unboxed here, so it must be set before it is read.
        return (Long) eGet(DtoPackage.STATUS_DTO__ID);
    }

    public void setId(long id) {
        eSet(DtoPackage.STATUS_DTO__ID, id);
    }

    public void setCode(StatusCode code) {
        eSet(DtoPackage.STATUS_DTO__CODE, code);
    }

    public void setMessage(String message) {
        eSet(DtoPackage.STATUS_DTO__MESSAGE, message);
    }

    public void setErrorStatus(Throwable errorStatus) {
        // The Throwable object itself is stored in the feature, not its message.
        eSet(DtoPackage.STATUS_DTO__ERROR_STATUS, errorStatus);
    }
}
