/*
 * Describes one ETL job run (its name, success flag, start time and end time) in the EMF features
 * of ETL_JOB_DTO, read and written reflectively.
 */
package com.ibm.team.datawarehouse.common.internal.dto.impl;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.internal.dto.DtoPackage;
import com.ibm.team.datawarehouse.common.internal.dto.EtlJobDTO;

public class EtlJobDTOImpl extends EObjectImpl implements EtlJobDTO {

    protected EtlJobDTOImpl() {
        eSetClass(DtoPackage.ETL_JOB_DTO);
    }

    public String getName() {
        return (String) eGet(DtoPackage.ETL_JOB_DTO__NAME);
    }

    public void setName(String name) {
        eSet(DtoPackage.ETL_JOB_DTO__NAME, name);
    }

    public void setSuccessful(boolean successful) {
        eSet(DtoPackage.ETL_JOB_DTO__SUCCESSFUL, successful);
    }

    public void setStartTime(long startTime) {
        eSet(DtoPackage.ETL_JOB_DTO__START_TIME, startTime);
    }

    public long getEndTime() {
        // The feature holds a boxed Long that is unboxed on return, so it must be set before it is
        // read.
        return (Long) eGet(DtoPackage.ETL_JOB_DTO__END_TIME);
    }

    public void setEndTime(long endTime) {
        eSet(DtoPackage.ETL_JOB_DTO__END_TIME, endTime);
    }
}
