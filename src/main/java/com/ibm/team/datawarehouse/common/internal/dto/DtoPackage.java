/*
 * Builds the transfer-object metamodel in its static initializer with the builders of
 * DatawarehousePackage, in the same order: two data types, eight classes, their features, then the
 * factory, eINSTANCE and the registry entry. Calling those static builders initializes
 * DatawarehousePackage first, so the descriptor package is registered as a side effect. The ETL
 * classes form a containment tree, with applications holding application data and application data
 * holding jobs. The other classes are flat records whose features are all single-valued
 * attributes.
 */
package com.ibm.team.datawarehouse.common.internal.dto;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;
import com.ibm.team.datawarehouse.common.IEtlJobData;
import com.ibm.team.datawarehouse.common.internal.dto.impl.DtoFactoryImpl;

import static com.ibm.team.datawarehouse.common.internal.DatawarehousePackage.attribute;
import static com.ibm.team.datawarehouse.common.internal.DatawarehousePackage.dataType;
import static com.ibm.team.datawarehouse.common.internal.DatawarehousePackage.eClass;
import static com.ibm.team.datawarehouse.common.internal.DatawarehousePackage.reference;

/**
 * The EMF package of the data transfer objects, built in code and registered in
 * {@link EPackage.Registry#INSTANCE} under {@link #eNS_URI} when this class is initialized. It must be
 * initialized (e.g. by reading {@link #eINSTANCE}) before XML holding these objects is loaded.
 */
public final class DtoPackage {

    public static final String eNAME = "dto"; //$NON-NLS-1$
    /**
     * Registry key and XML namespace for these objects; documents written under this URI can be
     * read back only while a package is registered under it.
     */
    public static final String eNS_URI = "http://com.ibm.team.datawarehouse/common/dto"; //$NON-NLS-1$
    public static final String eNS_PREFIX = "dto"; //$NON-NLS-1$

    public static final EPackage eINSTANCE;

    /**
     * Value types with no Ecore equivalent: the status code enum and Throwable.
     */
    public static final EDataType STATUS_CODE;
    public static final EDataType THROWABLE;

    public static final EClass SNAPSHOT_DESCRIPTOR_DTO;
    public static final EAttribute SNAPSHOT_DESCRIPTOR_DTO__NAME;
    public static final EAttribute SNAPSHOT_DESCRIPTOR_DTO__DISPLAY_NAME;
    public static final EAttribute SNAPSHOT_DESCRIPTOR_DTO__USER_ID;
    public static final EAttribute SNAPSHOT_DESCRIPTOR_DTO__ENABLED;
    public static final EAttribute SNAPSHOT_DESCRIPTOR_DTO__QUALIFIED_CLASS_NAME;
    public static final EAttribute SNAPSHOT_DESCRIPTOR_DTO__CONFIGURABLE;
    public static final EAttribute SNAPSHOT_DESCRIPTOR_DTO__CURRENTLY_RUNNING;

    public static final EClass ETL_JOB_DTO;
    public static final EAttribute ETL_JOB_DTO__NAME;
    public static final EAttribute ETL_JOB_DTO__SUCCESSFUL;
    public static final EAttribute ETL_JOB_DTO__START_TIME;
    public static final EAttribute ETL_JOB_DTO__END_TIME;

    public static final EClass PRECEDENCE_DTO;
    public static final EAttribute PRECEDENCE_DTO__PRECEDENCE;

    public static final EClass STATUS_DTO;
    public static final EAttribute STATUS_DTO__ID;
    public static final EAttribute STATUS_DTO__CODE;
    public static final EAttribute STATUS_DTO__MESSAGE;
    public static final EAttribute STATUS_DTO__ERROR_STATUS;

    public static final EClass DIAGNOSTICS_DTO;
    public static final EAttribute DIAGNOSTICS_DTO__LOCATION;
    public static final EAttribute DIAGNOSTICS_DTO__NAME;
    public static final EAttribute DIAGNOSTICS_DTO__VALID;

    public static final EClass ETL_APPLICATIONS;
    public static final EReference ETL_APPLICATIONS__APPLICATION_DATA;

    public static final EClass ETL_APPLICATION_DATA;
    public static final EAttribute ETL_APPLICATION_DATA__LOCATION;
    public static final EAttribute ETL_APPLICATION_DATA__TYPE;
    public static final EReference ETL_APPLICATION_DATA__JOBS;

    public static final EClass ETL_JOB_DATA;
    public static final EAttribute ETL_JOB_DATA__KEY;
    public static final EAttribute ETL_JOB_DATA__DATA;

    static {
        EcorePackage types = EcorePackage.eINSTANCE;
        EPackage p = EcoreFactory.eINSTANCE.createEPackage();
        p.setName(eNAME);
        p.setNsURI(eNS_URI);
        p.setNsPrefix(eNS_PREFIX);

        STATUS_CODE = dataType(p, "StatusCode", StatusCode.class); //$NON-NLS-1$
        THROWABLE = dataType(p, "Throwable", Throwable.class); //$NON-NLS-1$
        // Marked not serializable so EMF does not try to convert a Throwable to or from a string.
        THROWABLE.setSerializable(false);

        // Unlike the view, item and data descriptors, none of these classes has a supertype, so
        // each carries only the features added to it below.
        SNAPSHOT_DESCRIPTOR_DTO = eClass(p, "SnapshotDescriptorDTO", SnapshotDescriptorDTO.class); //$NON-NLS-1$
        ETL_JOB_DTO = eClass(p, "EtlJobDTO", EtlJobDTO.class); //$NON-NLS-1$
        PRECEDENCE_DTO = eClass(p, "PrecedenceDTO", PrecedenceDTO.class); //$NON-NLS-1$
        STATUS_DTO = eClass(p, "StatusDTO", StatusDTO.class); //$NON-NLS-1$
        DIAGNOSTICS_DTO = eClass(p, "DiagnosticsDTO", DiagnosticsDTO.class); //$NON-NLS-1$
        ETL_APPLICATIONS = eClass(p, "EtlApplications", EtlApplications.class); //$NON-NLS-1$
        // Their instance classes are the public interfaces of the common package, which are the
        // types DtoFactory returns for these two classes.
        ETL_APPLICATION_DATA = eClass(p, "EtlApplicationData", IEtlApplicationData.class); //$NON-NLS-1$
        ETL_JOB_DATA = eClass(p, "EtlJobData", IEtlJobData.class); //$NON-NLS-1$

        SNAPSHOT_DESCRIPTOR_DTO__NAME = attribute(SNAPSHOT_DESCRIPTOR_DTO, "name", types.getEString(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR_DTO__DISPLAY_NAME = attribute(SNAPSHOT_DESCRIPTOR_DTO, "displayName", types.getEString(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR_DTO__USER_ID = attribute(SNAPSHOT_DESCRIPTOR_DTO, "userId", types.getEString(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR_DTO__ENABLED = attribute(SNAPSHOT_DESCRIPTOR_DTO, "enabled", types.getEBoolean(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR_DTO__QUALIFIED_CLASS_NAME = attribute(SNAPSHOT_DESCRIPTOR_DTO, "qualifiedClassName", types.getEString(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR_DTO__CONFIGURABLE = attribute(SNAPSHOT_DESCRIPTOR_DTO, "configurable", types.getEBoolean(), null); //$NON-NLS-1$
        SNAPSHOT_DESCRIPTOR_DTO__CURRENTLY_RUNNING = attribute(SNAPSHOT_DESCRIPTOR_DTO, "currentlyRunning", types.getEBoolean(), null); //$NON-NLS-1$

        ETL_JOB_DTO__NAME = attribute(ETL_JOB_DTO, "name", types.getEString(), null); //$NON-NLS-1$
        ETL_JOB_DTO__SUCCESSFUL = attribute(ETL_JOB_DTO, "successful", types.getEBoolean(), null); //$NON-NLS-1$
        // Start and end times default to -1, so a run whose times were never set reports -1 rather
        // than 0.
        ETL_JOB_DTO__START_TIME = attribute(ETL_JOB_DTO, "startTime", types.getELong(), "-1"); //$NON-NLS-1$ //$NON-NLS-2$
        ETL_JOB_DTO__END_TIME = attribute(ETL_JOB_DTO, "endTime", types.getELong(), "-1"); //$NON-NLS-1$ //$NON-NLS-2$

        PRECEDENCE_DTO__PRECEDENCE = attribute(PRECEDENCE_DTO, "precedence", types.getEString(), null); //$NON-NLS-1$

        // With no literal, the id defaults to 0 and the code to null, which is the unset code.
        STATUS_DTO__ID = attribute(STATUS_DTO, "id", types.getELong(), null); //$NON-NLS-1$
        STATUS_DTO__CODE = attribute(STATUS_DTO, "code", STATUS_CODE, null); //$NON-NLS-1$
        STATUS_DTO__MESSAGE = attribute(STATUS_DTO, "message", types.getEString(), null); //$NON-NLS-1$
        STATUS_DTO__ERROR_STATUS = attribute(STATUS_DTO, "errorStatus", THROWABLE, null); //$NON-NLS-1$
        // Transient, so the error is kept in memory on the status but skipped when the object is
        // saved, and a loaded status has no error.
        STATUS_DTO__ERROR_STATUS.setTransient(true);

        DIAGNOSTICS_DTO__LOCATION = attribute(DIAGNOSTICS_DTO, "location", types.getEString(), null); //$NON-NLS-1$
        DIAGNOSTICS_DTO__NAME = attribute(DIAGNOSTICS_DTO, "name", types.getEString(), null); //$NON-NLS-1$
        DIAGNOSTICS_DTO__VALID = attribute(DIAGNOSTICS_DTO, "valid", types.getEBoolean(), null); //$NON-NLS-1$

        // Containment list of IEtlApplicationData, so removing an entry also removes the jobs it
        // contains.
        ETL_APPLICATIONS__APPLICATION_DATA = reference(ETL_APPLICATIONS, "applicationData", ETL_APPLICATION_DATA, true, true); //$NON-NLS-1$

        ETL_APPLICATION_DATA__LOCATION = attribute(ETL_APPLICATION_DATA, "location", types.getEString(), null); //$NON-NLS-1$
        ETL_APPLICATION_DATA__TYPE = attribute(ETL_APPLICATION_DATA, "type", types.getEString(), null); //$NON-NLS-1$
        // Jobs are contained by their application data, so each job belongs to one application at
        // a time.
        ETL_APPLICATION_DATA__JOBS = reference(ETL_APPLICATION_DATA, "jobs", ETL_JOB_DATA, true, true); //$NON-NLS-1$

        ETL_JOB_DATA__KEY = attribute(ETL_JOB_DATA, "key", types.getEString(), null); //$NON-NLS-1$
        ETL_JOB_DATA__DATA = attribute(ETL_JOB_DATA, "data", types.getEString(), null); //$NON-NLS-1$

        // Set before eINSTANCE is published, because DtoFactory.eINSTANCE is read from the
        // package.
        p.setEFactoryInstance(new DtoFactoryImpl());
        eINSTANCE = p;
        // Registered last, so a lookup of eNS_URI never finds a package that lacks its factory or
        // features.
        EPackage.Registry.INSTANCE.put(eNS_URI, p);
    }

    /**
     * Never instantiated; the class holds only constants.
     */
    private DtoPackage() {
    }
}
