/*
 * Root object that lists the data of each ETL application in one EMF feature.
 */
package com.ibm.team.datawarehouse.common.internal.dto.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;
import com.ibm.team.datawarehouse.common.internal.dto.DtoPackage;
import com.ibm.team.datawarehouse.common.internal.dto.EtlApplications;

public class EtlApplicationsImpl extends EObjectImpl implements EtlApplications {

    protected EtlApplicationsImpl() {
        eSetClass(DtoPackage.ETL_APPLICATIONS);
    }

    @SuppressWarnings("unchecked")
    public EList<IEtlApplicationData> getApplicationData() {
        // Returns the object's live EMF list, so adding to or removing from it changes this
        // object.
        return (EList<IEtlApplicationData>) eGet(DtoPackage.ETL_APPLICATIONS__APPLICATION_DATA);
    }
}
