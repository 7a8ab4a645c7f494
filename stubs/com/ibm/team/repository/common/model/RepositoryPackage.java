// Stand-in for the team server's API: EMF package of the repository model.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

import com.ibm.team.repository.common.model.impl.RepositoryPackageImpl;

/**
 * The repository model's EPackage: data types Timestamp and UUID, the Helper class with its
 * internal id, and the data query page classes.
 */
public interface RepositoryPackage extends EPackage {

    String eNAME = "repository";

    String eNS_URI = "http:///com/ibm/team/repository/common/model.ecore";

    String eNS_PREFIX = "repository";

    /** The package, registered in EPackage.Registry.INSTANCE under {@link #eNS_URI}. */
    RepositoryPackage eINSTANCE = RepositoryPackageImpl.init();

    /**
     * @return the EDataType of java.sql.Timestamp values
     */
    EDataType getTimestamp();

    /**
     * @return the EDataType of com.ibm.team.repository.common.UUID values
     */
    EDataType getUUID();

    /**
     * @return the internal id attribute of helpers, named "internalId"
     */
    EAttribute getHelper_InternalId();

    EClass getDataQueryPage();

    EReference getDataQueryPage_DataFields();

    EAttribute getDataQueryPage_RawData();

    EClass getDataField();

    EAttribute getDataField_Name();

    EAttribute getDataField_FieldType();
}
