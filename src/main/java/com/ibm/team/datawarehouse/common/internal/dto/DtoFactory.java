package com.ibm.team.datawarehouse.common.internal.dto;

import org.eclipse.emf.ecore.EFactory;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;
import com.ibm.team.datawarehouse.common.IEtlJobData;

/**
 * Creates the objects of {@link DtoPackage}.
 */
public interface DtoFactory extends EFactory {

    /** The factory of {@link DtoPackage#eINSTANCE}; using it registers the package. */
    DtoFactory eINSTANCE = (DtoFactory) DtoPackage.eINSTANCE.getEFactoryInstance();

    SnapshotDescriptorDTO createSnapshotDescriptorDTO();

    EtlJobDTO createEtlJobDTO();

    PrecedenceDTO createPrecedenceDTO();

    StatusDTO createStatusDTO();

    DiagnosticsDTO createDiagnosticsDTO();

    EtlApplications createEtlApplications();

    IEtlApplicationData createEtlApplicationData();

    IEtlJobData createEtlJobData();
}
