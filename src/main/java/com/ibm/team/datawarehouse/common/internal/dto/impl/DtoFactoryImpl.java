/*
 * Builds the Java objects of the DTO package. The reflective create maps an EClass to its
 * implementation, and the typed create methods construct the same classes directly. The
 * implementation constructors are protected, so code outside this package obtains instances
 * through this factory or a subclass.
 */
package com.ibm.team.datawarehouse.common.internal.dto.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;
import com.ibm.team.datawarehouse.common.IEtlJobData;
import com.ibm.team.datawarehouse.common.internal.dto.DiagnosticsDTO;
import com.ibm.team.datawarehouse.common.internal.dto.DtoFactory;
import com.ibm.team.datawarehouse.common.internal.dto.DtoPackage;
import com.ibm.team.datawarehouse.common.internal.dto.EtlApplications;
import com.ibm.team.datawarehouse.common.internal.dto.EtlJobDTO;
import com.ibm.team.datawarehouse.common.internal.dto.PrecedenceDTO;
import com.ibm.team.datawarehouse.common.internal.dto.SnapshotDescriptorDTO;
import com.ibm.team.datawarehouse.common.internal.dto.StatusDTO;

/**
 * The factory of {@link DtoPackage}: creates the Java class of each EClass (also when XML is loaded).
 */
public class DtoFactoryImpl extends EFactoryImpl implements DtoFactory {

    @Override
    public EObject create(EClass eClass) {
        // Classes are matched by identity with the package's constants. An EClass from another
        // package with the same name therefore still falls through to the exception.
        if (eClass == DtoPackage.SNAPSHOT_DESCRIPTOR_DTO) {
            return new SnapshotDescriptorDTOImpl();
        } else if (eClass == DtoPackage.ETL_JOB_DTO) {
            return new EtlJobDTOImpl();
        } else if (eClass == DtoPackage.PRECEDENCE_DTO) {
            return new PrecedenceDTOImpl();
        } else if (eClass == DtoPackage.STATUS_DTO) {
            return new StatusDTOImpl();
        } else if (eClass == DtoPackage.DIAGNOSTICS_DTO) {
            return new DiagnosticsDTOImpl();
        } else if (eClass == DtoPackage.ETL_APPLICATIONS) {
            return new EtlApplicationsImpl();
        } else if (eClass == DtoPackage.ETL_APPLICATION_DATA) {
            return new EtlApplicationDataImpl();
        } else if (eClass == DtoPackage.ETL_JOB_DATA) {
            return new EtlJobDataImpl();
        }
        // Any EClass not listed above ends here, and the exception message carries its name.
        throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public SnapshotDescriptorDTO createSnapshotDescriptorDTO() {
        return new SnapshotDescriptorDTOImpl();
    }

    public EtlJobDTO createEtlJobDTO() {
        return new EtlJobDTOImpl();
    }

    public PrecedenceDTO createPrecedenceDTO() {
        return new PrecedenceDTOImpl();
    }

    public StatusDTO createStatusDTO() {
        return new StatusDTOImpl();
    }

    public DiagnosticsDTO createDiagnosticsDTO() {
        return new DiagnosticsDTOImpl();
    }

    public EtlApplications createEtlApplications() {
        return new EtlApplicationsImpl();
    }

    /**
     * Callers see the IEtlApplicationData interface, not EtlApplicationDataImpl.
     * EtlApplicationDataImpl.putJob still expects jobs built by createEtlJobData, because it casts
     * each job to EtlJobDataImpl.
     */
    public IEtlApplicationData createEtlApplicationData() {
        return new EtlApplicationDataImpl();
    }

    public IEtlJobData createEtlJobData() {
        return new EtlJobDataImpl();
    }
}
