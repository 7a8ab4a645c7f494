package com.ibm.team.datawarehouse.common.internal.dto;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;

/**
 * The ETL job data of several application servers; the root of an XML resource.
 */
public interface EtlApplications extends EObject {

    /**
     * @return the live list of the contained application data
     */
    EList<IEtlApplicationData> getApplicationData();
}
