/*
 * A table descriptor of EClass VIEW_DESCRIPTOR that adds one string feature, the select text. All
 * table features come from TableDescriptorImpl.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehousePackage;

/**
 * A table descriptor for a database view.
 */
public class ViewDescriptorImpl extends TableDescriptorImpl implements IViewDescriptor {

    protected ViewDescriptorImpl() {
        super(DatawarehousePackage.VIEW_DESCRIPTOR);
    }

    public String getSelect() {
        return (String) eGet(DatawarehousePackage.VIEW_DESCRIPTOR__SELECT);
    }

    public void setSelect(String select) {
        eSet(DatawarehousePackage.VIEW_DESCRIPTOR__SELECT, select);
    }
}
