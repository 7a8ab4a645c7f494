package com.ibm.team.datawarehouse.common;

import org.eclipse.emf.ecore.EObject;

/**
 * The data of one ETL job, kept by an {@link IEtlApplicationData} under a key.
 */
public interface IEtlJobData extends EObject {

    /**
     * @return the key the job is stored under in its application data
     */
    String getKey();

    void setData(String data);
}
