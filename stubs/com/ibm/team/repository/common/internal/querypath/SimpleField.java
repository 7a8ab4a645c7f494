// Stand-in for the team server's API: a plain query model field.
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.internal.queryast.ElementType;

/**
 * A query model field without operations of its own (string, UUID, boolean, ...).
 */
public class SimpleField extends AbstractQueryModelField {

    public SimpleField(AbstractQueryPathModel model, String name, ElementType fieldType) {
        super(model, name, fieldType);
    }
}
