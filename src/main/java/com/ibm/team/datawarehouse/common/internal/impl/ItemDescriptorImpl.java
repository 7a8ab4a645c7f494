package com.ibm.team.datawarehouse.common.internal.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehousePackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.ast.IField;

/**
 * A live table answered by item queries. The item type and the selection are plain Java fields, not EMF
 * features: EcoreUtil.copy does not copy them.
 */
public class ItemDescriptorImpl extends TableDescriptorImpl implements IItemDescriptor {

    private IItemType itemType;

    private final List<IField> selection = new ArrayList<IField>();

    protected ItemDescriptorImpl() {
        super(DatawarehousePackage.ITEM_DESCRIPTOR);
    }

    public void setItemType(IItemType itemType) {
        this.itemType = itemType;
    }

    public List<IField> getSelection() {
        return selection;
    }
}
