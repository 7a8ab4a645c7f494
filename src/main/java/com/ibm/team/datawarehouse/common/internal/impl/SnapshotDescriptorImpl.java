/*
 * Describes a snapshot as EMF features of SNAPSHOT_DESCRIPTOR: names, qualified database name,
 * virtual flag, version and its table descriptors. Tables in that list have this snapshot as their
 * EMF container, which is how TableDescriptorImpl.getSnapshotName finds it.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import java.util.List;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehousePackage;

/**
 * A snapshot descriptor; it contains its tables.
 */
public class SnapshotDescriptorImpl extends EObjectImpl implements ISnapshotDescriptor {

    protected SnapshotDescriptorImpl() {
        eSetClass(DatawarehousePackage.SNAPSHOT_DESCRIPTOR);
    }

    public String getName() {
        return (String) eGet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__NAME);
    }

    public void setName(String name) {
        eSet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__NAME, name);
    }

    public String getDbName() {
        return (String) eGet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__DB_NAME);
    }

    public void setDbName(String dbName) {
        eSet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__DB_NAME, dbName);
    }

    public void setQualifiedDbName(String qualifiedDbName) {
        eSet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__QUALIFIED_DB_NAME, qualifiedDbName);
    }

    public boolean isVirtual() {
        // Stored as a Boolean and unboxed on return.
        return (Boolean) eGet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__VIRTUAL);
    }

    public void setVirtual(boolean virtual) {
        eSet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__VIRTUAL, virtual);
    }

    public String getVersion() {
        return (String) eGet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__VERSION);
    }

    public void setVersion(String version) {
        eSet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__VERSION, version);
    }

    @SuppressWarnings("unchecked")
    public List<ITableDescriptor> getTableDescriptors() {
        // This is the live list of contained tables; adding a table to it makes this snapshot its
        // container.
        return (List<ITableDescriptor>) eGet(DatawarehousePackage.SNAPSHOT_DESCRIPTOR__TABLE_DESCRIPTORS);
    }

    public ITableDescriptor getTableDescriptor(String name) {
        // Linear scan for the first table whose getName equals the argument exactly, case
        // included. With tables "work" and "Work", a search for "Work" returns the second; a null
        // name or no match returns null.
        for (ITableDescriptor table : getTableDescriptors()) {
            if (name != null && name.equals(table.getName())) {
                return table;
            }
        }
        return null;
    }
}
