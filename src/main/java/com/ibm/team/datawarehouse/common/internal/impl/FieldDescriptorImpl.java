/*
 * Describes one column of a table descriptor as EMF features of FIELD_DESCRIPTOR: its model and
 * database names, kind, flags, size, database type, aggregation kind and an optional referenced
 * table. The owning table is not stored. getTableDescriptor derives it from the EMF container, so
 * a field knows its table once it sits in that table's field list.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehousePackage;

/**
 * A field of a table descriptor; its table is its container.
 */
public class FieldDescriptorImpl extends EObjectImpl implements IFieldDescriptor {

    protected FieldDescriptorImpl() {
        eSetClass(DatawarehousePackage.FIELD_DESCRIPTOR);
    }

    public String getName() {
        return (String) eGet(DatawarehousePackage.FIELD_DESCRIPTOR__NAME);
    }

    public void setName(String name) {
        eSet(DatawarehousePackage.FIELD_DESCRIPTOR__NAME, name);
    }

    public String getDbName() {
        return (String) eGet(DatawarehousePackage.FIELD_DESCRIPTOR__DB_NAME);
    }

    public void setDbName(String dbName) {
        eSet(DatawarehousePackage.FIELD_DESCRIPTOR__DB_NAME, dbName);
    }

    /**
     * The qualified name is its own feature. It is not rebuilt when dbName or the owning table
     * changes.
     */
    public String getQualifiedDbName() {
        return (String) eGet(DatawarehousePackage.FIELD_DESCRIPTOR__QUALIFIED_DB_NAME);
    }

    public void setQualifiedDbName(String qualifiedDbName) {
        eSet(DatawarehousePackage.FIELD_DESCRIPTOR__QUALIFIED_DB_NAME, qualifiedDbName);
    }

    public FieldKind getFieldKind() {
        return (FieldKind) eGet(DatawarehousePackage.FIELD_DESCRIPTOR__FIELD_KIND);
    }

    public void setFieldKind(FieldKind fieldKind) {
        eSet(DatawarehousePackage.FIELD_DESCRIPTOR__FIELD_KIND, fieldKind);
    }

    public int getFlags() {
        return (Integer) eGet(DatawarehousePackage.FIELD_DESCRIPTOR__FLAGS);
    }

    public void setFlags(int flags) {
        eSet(DatawarehousePackage.FIELD_DESCRIPTOR__FLAGS, flags);
    }

    public long getSize() {
        // Size is stored as a boxed Long and unboxed on return.
        return (Long) eGet(DatawarehousePackage.FIELD_DESCRIPTOR__SIZE);
    }

    public void setSize(long size) {
        eSet(DatawarehousePackage.FIELD_DESCRIPTOR__SIZE, size);
    }

    public String getFieldDbKind() {
        return (String) eGet(DatawarehousePackage.FIELD_DESCRIPTOR__FIELD_DB_KIND);
    }

    public void setFieldDbKind(String fieldDbKind) {
        eSet(DatawarehousePackage.FIELD_DESCRIPTOR__FIELD_DB_KIND, fieldDbKind);
    }

    public ITableDescriptor getReference() {
        // This is a table the field refers to, distinct from the table that contains it. It is
        // null while none is set.
        return (ITableDescriptor) eGet(DatawarehousePackage.FIELD_DESCRIPTOR__REFERENCE);
    }

    public void setReference(ITableDescriptor reference) {
        eSet(DatawarehousePackage.FIELD_DESCRIPTOR__REFERENCE, reference);
    }

    public AggregationKind getAggregationKind() {
        return (AggregationKind) eGet(DatawarehousePackage.FIELD_DESCRIPTOR__AGGREGATION_KIND);
    }

    public void setAggregationKind(AggregationKind aggregationKind) {
        eSet(DatawarehousePackage.FIELD_DESCRIPTOR__AGGREGATION_KIND, aggregationKind);
    }

    public ITableDescriptor getTableDescriptor() {
        // Derived from the container. A field outside any table, or held by something that is not
        // a table descriptor, gives null, and the instanceof test also covers a null container.
        EObject container = eContainer();
        return container instanceof ITableDescriptor ? (ITableDescriptor) container : null;
    }
}
