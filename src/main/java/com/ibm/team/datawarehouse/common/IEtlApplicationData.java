package com.ibm.team.datawarehouse.common;

import org.eclipse.emf.ecore.EObject;

/**
 * The ETL job data of one application server, exchanged between servers as XML.
 */
public interface IEtlApplicationData extends EObject {

    /**
     * @return the public URL of the application
     */
    String getLocation();

    void setLocation(String location);

    /**
     * @return the application type, such as "JTS", "CCM", "QM" or "RM"
     */
    String getType();

    void setType(String type);

    /**
     * @return <code>true</code> if the given type equals this application's type, ignoring case
     */
    boolean isAppType(String type);

    /**
     * Stores the job under the given key, replacing a job stored under the same key.
     */
    void putJob(String key, IEtlJobData job);
}
