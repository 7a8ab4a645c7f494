/*
 * Names an index of a table descriptor, with a model name and a database name. It lists the fields
 * the index covers as values of an INDEX_DESCRIPTOR feature.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import java.util.List;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IIndexDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehousePackage;

/**
 * An index of a table descriptor; it refers to fields owned by the table.
 */
public class IndexDescriptorImpl extends EObjectImpl implements IIndexDescriptor {

    protected IndexDescriptorImpl() {
        eSetClass(DatawarehousePackage.INDEX_DESCRIPTOR);
    }

    public void setName(String name) {
        eSet(DatawarehousePackage.INDEX_DESCRIPTOR__NAME, name);
    }

    public String getDbName() {
        return (String) eGet(DatawarehousePackage.INDEX_DESCRIPTOR__DB_NAME);
    }

    public void setDbName(String dbName) {
        eSet(DatawarehousePackage.INDEX_DESCRIPTOR__DB_NAME, dbName);
    }

    @SuppressWarnings("unchecked")
    public List<IFieldDescriptor> getFieldDescriptors() {
        // Returns the live feature list. Fields added to it join the index in list order, and
        // removing one drops it from the index.
        return (List<IFieldDescriptor>) eGet(DatawarehousePackage.INDEX_DESCRIPTOR__FIELD_DESCRIPTORS);
    }
}
