package com.ibm.team.datawarehouse.common.internal.impl;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehousePackage;

/**
 * A live table answered by the snapshot service's <code>fetchData</code>.
 */
public class DataDescriptorImpl extends TableDescriptorImpl implements IDataDescriptor {

    protected DataDescriptorImpl() {
        super(DatawarehousePackage.DATA_DESCRIPTOR);
    }
}
