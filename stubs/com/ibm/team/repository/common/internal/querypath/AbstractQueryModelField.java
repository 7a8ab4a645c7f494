// Stand-in for the team server's API: base of the query model fields.
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IField;

/**
 * A field of a query model: its name, value type and the model it belongs to.
 */
public abstract class AbstractQueryModelField implements IField {

    private final AbstractQueryPathModel model;

    private final String name;

    private final ElementType fieldType;

    protected AbstractQueryModelField(AbstractQueryPathModel model, String name, ElementType fieldType) {
        this.model = model;
        this.name = name;
        this.fieldType = fieldType;
    }

    /**
     * @return the model this field belongs to
     */
    public AbstractQueryPathModel getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public ElementType getFieldType() {
        return fieldType;
    }

    @Override
    public String toString() {
        String path = model.getPath();
        return path.length() == 0 ? name : path + '.' + name;
    }
}
