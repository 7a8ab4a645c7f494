/*
 * Describes a table's primary key as EMF features of KEY_DESCRIPTOR: a model name, a database name
 * and the key field.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IKeyDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehousePackage;

/**
 * The primary key of a table descriptor, created by {@link TableDescriptorImpl#setKeyFieldDescriptor}.
 */
public class KeyDescriptorImpl extends EObjectImpl implements IKeyDescriptor {

    protected KeyDescriptorImpl() {
        eSetClass(DatawarehousePackage.KEY_DESCRIPTOR);
    }

    public void setName(String name) {
        eSet(DatawarehousePackage.KEY_DESCRIPTOR__NAME, name);
    }

    public String getDbName() {
        return (String) eGet(DatawarehousePackage.KEY_DESCRIPTOR__DB_NAME);
    }

    public void setDbName(String dbName) {
        eSet(DatawarehousePackage.KEY_DESCRIPTOR__DB_NAME, dbName);
    }

    public IFieldDescriptor getFieldDescriptor() {
        // TableDescriptorImpl.getKeyFieldDescriptor reads the key field back through this feature.
        // Setting it again replaces the field while the key object stays the same.
        return (IFieldDescriptor) eGet(DatawarehousePackage.KEY_DESCRIPTOR__FIELD_DESCRIPTOR);
    }

    public void setFieldDescriptor(IFieldDescriptor field) {
        eSet(DatawarehousePackage.KEY_DESCRIPTOR__FIELD_DESCRIPTOR, field);
    }
}
