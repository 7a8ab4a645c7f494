// Stand-in for the team server's API: a positional query parameter.
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.query.ast.IDateTimeArg;

/**
 * A positional query parameter.
 */
public class QueryArgument implements IDateTimeArg {

    private final int index;

    public QueryArgument(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "?" + index;
    }
}
