// Stand-in for the team server's API: a positional query parameter.
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IDateTimeArg;

/**
 * A positional query parameter of a given type.
 */
public class QueryArgument implements IDateTimeArg {

    private final int index;

    private final ElementType type;

    public QueryArgument(int index, ElementType type) {
        this.index = index;
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "?" + index;
    }
}
