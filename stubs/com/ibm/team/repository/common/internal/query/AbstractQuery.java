// Stand-in for the team server's API: the recorded form of a query.
package com.ibm.team.repository.common.internal.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ibm.team.repository.common.internal.querypath.QueryArgument;
import com.ibm.team.repository.common.query.ast.IDateTimeArg;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * A query as plain data: the model, the filters, the number of parameters and the distinct flag.
 * Running it is the query service's business.
 */
public abstract class AbstractQuery {

    private final IDynamicQueryModel model;

    private final List<IPredicate> filters = new ArrayList<IPredicate>();

    private int arguments;

    private boolean distinct;

    protected AbstractQuery(IDynamicQueryModel model) {
        this.model = model;
    }

    public IDynamicQueryModel getModel() {
        return model;
    }

    /**
     * @return the filter conditions, all of which must hold
     */
    public List<IPredicate> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    public boolean isDistinct() {
        return distinct;
    }

    protected void addFilter(IPredicate predicate) {
        filters.add(predicate);
    }

    protected void setDistinct() {
        distinct = true;
    }

    public IDateTimeArg newDateTimeArg() {
        return new QueryArgument(arguments++);
    }
}
