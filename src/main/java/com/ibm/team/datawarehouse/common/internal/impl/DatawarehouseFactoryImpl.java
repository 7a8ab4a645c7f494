/*
 * Builds the descriptor objects of the data warehouse model. The reflective create maps each
 * EClass of DatawarehousePackage to its implementation, and the typed methods construct the same
 * classes directly. Table, view, item and data descriptors share TableDescriptorImpl, with each
 * subclass passing its own EClass to it.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IIndexDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehouseFactory;
import com.ibm.team.datawarehouse.common.internal.DatawarehousePackage;

/**
 * The factory of {@link DatawarehousePackage}: creates the Java class of each EClass (also for EcoreUtil.copy).
 */
public class DatawarehouseFactoryImpl extends EFactoryImpl implements DatawarehouseFactory {

    @Override
    public EObject create(EClass eClass) {
        if (eClass == DatawarehousePackage.SNAPSHOT_DESCRIPTOR) {
            return new SnapshotDescriptorImpl();
        } else if (eClass == DatawarehousePackage.TABLE_DESCRIPTOR) {
            return new TableDescriptorImpl();
        } else if (eClass == DatawarehousePackage.VIEW_DESCRIPTOR) {
            return new ViewDescriptorImpl();
        } else if (eClass == DatawarehousePackage.ITEM_DESCRIPTOR) {
            return new ItemDescriptorImpl();
        } else if (eClass == DatawarehousePackage.DATA_DESCRIPTOR) {
            return new DataDescriptorImpl();
        } else if (eClass == DatawarehousePackage.FIELD_DESCRIPTOR) {
            return new FieldDescriptorImpl();
        } else if (eClass == DatawarehousePackage.KEY_DESCRIPTOR) {
            // Key descriptors are also built here, so reflective creation and copying of a table's
            // key work. TableDescriptorImpl.setKeyFieldDescriptor constructs its key directly
            // instead.
            return new KeyDescriptorImpl();
        } else if (eClass == DatawarehousePackage.INDEX_DESCRIPTOR) {
            return new IndexDescriptorImpl();
        }
        // Any other EClass, including one from another package, is refused with its name in the
        // message.
        throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public ISnapshotDescriptor createSnapshotDescriptor() {
        return new SnapshotDescriptorImpl();
    }

    public ITableDescriptor createTableDescriptor() {
        return new TableDescriptorImpl();
    }

    public IViewDescriptor createViewDescriptor() {
        return new ViewDescriptorImpl();
    }

    /**
     * ItemDescriptorImpl keeps its item type and selection in Java fields, so a fresh one starts
     * with no item type and an empty selection.
     */
    public IItemDescriptor createItemDescriptor() {
        return new ItemDescriptorImpl();
    }

    /**
     * Returns a DataDescriptorImpl, which is a table descriptor whose EClass is DATA_DESCRIPTOR.
     */
    public IDataDescriptor createDataDescriptor() {
        return new DataDescriptorImpl();
    }

    public IFieldDescriptor createFieldDescriptor() {
        return new FieldDescriptorImpl();
    }

    public IIndexDescriptor createIndexDescriptor() {
        return new IndexDescriptorImpl();
    }
}
