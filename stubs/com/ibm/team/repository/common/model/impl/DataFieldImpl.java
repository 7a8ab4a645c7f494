// Stand-in for the team server's API: a column of a data query page (EMF object).
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.repository.common.model.DataField;
import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * A column of a data query page; its features are kept by EMF (dynamic settings).
 */
public class DataFieldImpl extends EObjectImpl implements DataField {

    protected DataFieldImpl() {
        eSetClass(RepositoryPackage.eINSTANCE.getDataField());
    }

    public String getName() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getDataField_Name());
    }

    public void setName(String name) {
        eSet(RepositoryPackage.eINSTANCE.getDataField_Name(), name);
    }

    public int getFieldType() {
        return (Integer) eGet(RepositoryPackage.eINSTANCE.getDataField_FieldType());
    }

    public void setFieldType(int fieldType) {
        eSet(RepositoryPackage.eINSTANCE.getDataField_FieldType(), fieldType);
    }
}
