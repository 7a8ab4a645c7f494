/*
 * Holds one job's key and data string as EMF features of ETL_JOB_DATA.
 * EtlApplicationDataImpl.putJob sets the key when it files the job.
 */
package com.ibm.team.datawarehouse.common.internal.dto.impl;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.IEtlJobData;
import com.ibm.team.datawarehouse.common.internal.dto.DtoPackage;

public class EtlJobDataImpl extends EObjectImpl implements IEtlJobData {

    protected EtlJobDataImpl() {
        eSetClass(DtoPackage.ETL_JOB_DATA);
    }

    public String getKey() {
        return (String) eGet(DtoPackage.ETL_JOB_DATA__KEY);
    }

    public void setKey(String key) {
        eSet(DtoPackage.ETL_JOB_DATA__KEY, key);
    }

    public void setData(String data) {
        eSet(DtoPackage.ETL_JOB_DATA__DATA, data);
    }
}
