// Stand-in for the team server's API: a query model read by name.
package com.ibm.team.repository.common.query.ast;

import java.util.List;

import com.ibm.team.repository.common.IItemType;

/**
 * A query model whose fields and references are looked up by name.
 */
public interface IDynamicQueryModel {

    /**
     * @return the field names, in declaration order
     */
    List<String> getAllFields();

    /**
     * @return the named field, or null
     */
    IField getField(String name);

    /**
     * @return the reference names, in declaration order
     */
    List<String> getAllReferences();

    /**
     * @return the model the named reference leads to, or null
     */
    IDynamicQueryModel getReference(String name);

    /**
     * @return the item type of this model, or null for helper models
     */
    IItemType getItemType();
}
