/*
 * Keeps the ETL job data of one application: a location, a type and a list of jobs, all EMF
 * features of ETL_APPLICATION_DATA. putJob writes each job's key as it stores the job, and
 * isAppType compares the stored type ignoring case.
 */
package com.ibm.team.datawarehouse.common.internal.dto.impl;

import java.util.List;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;
import com.ibm.team.datawarehouse.common.IEtlJobData;
import com.ibm.team.datawarehouse.common.internal.dto.DtoPackage;

/**
 * The ETL job data of one application; the jobs are contained and keyed by {@link IEtlJobData#getKey()}.
 */
public class EtlApplicationDataImpl extends EObjectImpl implements IEtlApplicationData {

    protected EtlApplicationDataImpl() {
        eSetClass(DtoPackage.ETL_APPLICATION_DATA);
    }

    public String getLocation() {
        return (String) eGet(DtoPackage.ETL_APPLICATION_DATA__LOCATION);
    }

    public void setLocation(String location) {
        eSet(DtoPackage.ETL_APPLICATION_DATA__LOCATION, location);
    }

    public String getType() {
        return (String) eGet(DtoPackage.ETL_APPLICATION_DATA__TYPE);
    }

    public void setType(String type) {
        eSet(DtoPackage.ETL_APPLICATION_DATA__TYPE, type);
    }

    /**
     * Case-insensitive: a stored type "Ccm" matches "CCM". An unset stored type or a null argument
     * gives false.
     */
    public boolean isAppType(String type) {
        String own = getType();
        return own != null && own.equalsIgnoreCase(type);
    }

    @SuppressWarnings("unchecked")
    private List<IEtlJobData> getJobs() {
        return (List<IEtlJobData>) eGet(DtoPackage.ETL_APPLICATION_DATA__JOBS);
    }

    /** Replaces the job stored under the same key in place, or else appends the job. */
    public void putJob(String key, IEtlJobData job) {
        ((EtlJobDataImpl) job).setKey(key);
        List<IEtlJobData> jobs = getJobs();
        // Linear, null-safe scan by key. With stored keys [a, b], putJob("b", j) replaces index 1
        // and keeps the order, while putJob("c", j) appends at index 2. A null key matches a
        // stored null key.
        for (int i = 0; i < jobs.size(); i++) {
            String k = jobs.get(i).getKey();
            if (k == null ? key == null : k.equals(key)) {
                jobs.set(i, job);
                return;
            }
        }
        jobs.add(job);
    }
}
