package com.ibm.team.datawarehouse.common.internal;

import org.eclipse.emf.ecore.EFactory;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IIndexDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;

/**
 * Creates the descriptors of {@link DatawarehousePackage}. Every table kind created here is an
 * {@link ITableDescriptor}; the plain table implements none of view, item and data descriptor.
 */
public interface DatawarehouseFactory extends EFactory {

    /** The factory of {@link DatawarehousePackage#eINSTANCE}; using it registers the package. */
    DatawarehouseFactory eINSTANCE = (DatawarehouseFactory) DatawarehousePackage.eINSTANCE.getEFactoryInstance();

    ISnapshotDescriptor createSnapshotDescriptor();

    ITableDescriptor createTableDescriptor();

    IViewDescriptor createViewDescriptor();

    IItemDescriptor createItemDescriptor();

    IDataDescriptor createDataDescriptor();

    IFieldDescriptor createFieldDescriptor();

    IIndexDescriptor createIndexDescriptor();
}
