// Stand-in for the team server's API: a page of data query results (EMF object).
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.repository.common.model.DataField;
import com.ibm.team.repository.common.model.DataQueryPage;
import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * A page of data query results; its features are kept by EMF (dynamic settings).
 */
public class DataQueryPageImpl extends EObjectImpl implements DataQueryPage {

    protected DataQueryPageImpl() {
        eSetClass(RepositoryPackage.eINSTANCE.getDataQueryPage());
    }

    @SuppressWarnings("unchecked")
    public EList<DataField> getDataFields() {
        return (EList<DataField>) eGet(RepositoryPackage.eINSTANCE.getDataQueryPage_DataFields());
    }

    @SuppressWarnings("unchecked")
    public EList<String> getRawData() {
        return (EList<String>) eGet(RepositoryPackage.eINSTANCE.getDataQueryPage_RawData());
    }
}
