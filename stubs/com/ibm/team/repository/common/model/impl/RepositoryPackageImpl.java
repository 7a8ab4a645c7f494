// Stand-in for the team server's API: the repository model's EPackage, built in code.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * The repository model's EPackage, built in code and registered under its nsURI.
 */
public class RepositoryPackageImpl extends EPackageImpl implements RepositoryPackage {

    private EDataType timestamp;

    private EDataType uuid;

    private EClass helper;

    private EAttribute helperInternalId;

    private EClass dataQueryPage;

    private EReference dataQueryPageDataFields;

    private EAttribute dataQueryPageRawData;

    private EClass dataField;

    private EAttribute dataFieldName;

    private EAttribute dataFieldFieldType;

    private RepositoryPackageImpl() {
    }

    /**
     * Builds and registers the package (once; used by {@link RepositoryPackage#eINSTANCE}).
     */
    public static synchronized RepositoryPackage init() {
        Object registered = EPackage.Registry.INSTANCE.get(eNS_URI);
        if (registered instanceof RepositoryPackage) {
            return (RepositoryPackage) registered;
        }
        RepositoryPackageImpl p = new RepositoryPackageImpl();
        p.setName(eNAME);
        p.setNsURI(eNS_URI);
        p.setNsPrefix(eNS_PREFIX);
        p.setEFactoryInstance(new RepositoryFactoryImpl());
        p.build();
        // The package is registered without being frozen, unlike EMF-generated packages, whose
        // init calls freeze() once their contents are filled in.
        EPackage.Registry.INSTANCE.put(eNS_URI, p);
        return p;
    }

    /**
     * Only Timestamp, UUID, Helper with internalId and the two data query page classes are built,
     * far fewer classifiers than the server's repository model defines.
     */
    private void build() {
        EcoreFactory f = EcoreFactory.eINSTANCE;
        EcorePackage ecore = EcorePackage.eINSTANCE;

        timestamp = f.createEDataType();
        timestamp.setName("Timestamp");
        timestamp.setInstanceClass(java.sql.Timestamp.class);
        add(timestamp);

        uuid = f.createEDataType();
        uuid.setName("UUID");
        uuid.setInstanceClass(UUID.class);
        add(uuid);

        helper = f.createEClass();
        helper.setName("Helper");
        helper.setAbstract(true);
        helperInternalId = attribute(helper, "internalId", uuid);
        add(helper);

        dataField = f.createEClass();
        dataField.setName("DataField");
        dataFieldName = attribute(dataField, "name", ecore.getEString());
        dataFieldFieldType = attribute(dataField, "fieldType", ecore.getEInt());
        add(dataField);

        dataQueryPage = f.createEClass();
        dataQueryPage.setName("DataQueryPage");
        dataQueryPageDataFields = f.createEReference();
        dataQueryPageDataFields.setName("dataFields");
        dataQueryPageDataFields.setEType(dataField);
        dataQueryPageDataFields.setContainment(true);
        dataQueryPageDataFields.setUpperBound(-1);
        dataQueryPage.getEStructuralFeatures().add(dataQueryPageDataFields);
        dataQueryPageRawData = attribute(dataQueryPage, "rawData", ecore.getEString());
        dataQueryPageRawData.setUpperBound(-1);
        dataQueryPageRawData.setUnique(false);
        add(dataQueryPage);
    }

    private void add(EClassifier classifier) {
        getEClassifiers().add(classifier);
    }

    private static EAttribute attribute(EClass owner, String name, EClassifier type) {
        EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
        a.setName(name);
        a.setEType(type);
        owner.getEStructuralFeatures().add(a);
        return a;
    }

    public EDataType getTimestamp() {
        return timestamp;
    }

    public EDataType getUUID() {
        return uuid;
    }

    public EAttribute getHelper_InternalId() {
        return helperInternalId;
    }

    public EClass getDataQueryPage() {
        return dataQueryPage;
    }

    public EReference getDataQueryPage_DataFields() {
        return dataQueryPageDataFields;
    }

    public EAttribute getDataQueryPage_RawData() {
        return dataQueryPageRawData;
    }

    public EClass getDataField() {
        return dataField;
    }

    public EAttribute getDataField_Name() {
        return dataFieldName;
    }

    public EAttribute getDataField_FieldType() {
        return dataFieldFieldType;
    }
}
