package com.ibm.team.datawarehouse.common.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * One run of an ETL job. Times are in milliseconds; -1 means unknown (also the default).
 */
public interface EtlJobDTO extends EObject {

    String getName();

    void setName(String name);

    void setSuccessful(boolean successful);

    void setStartTime(long startTime);

    long getEndTime();

    void setEndTime(long endTime);
}
