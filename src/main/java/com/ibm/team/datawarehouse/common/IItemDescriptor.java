package com.ibm.team.datawarehouse.common;

import java.util.List;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.ast.IField;

/**
 * A live table answered by repository item queries. Entry i of the selection feeds field i.
 */
public interface IItemDescriptor extends ITableDescriptor {

    void setItemType(IItemType itemType);

    /**
     * @return the live list of the query fields selected for the fields of this table, in field order
     */
    List<IField> getSelection();
}
