// Stand-in for the team server's API: a query that answers item handles.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.query.ItemQuery;
import com.ibm.team.repository.common.query.ast.IDateTimeArg;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * A query over an item query model that answers handles of the matching items.
 */
public interface IItemQuery {

    /**
     * Creates item queries.
     */
    interface IFactory {
        IItemQuery newInstance(IDynamicQueryModel model);
    }

    IFactory FACTORY = ItemQuery.FACTORY;

    /**
     * Adds a filter condition (all conditions must hold).
     */
    IItemQuery filter(IPredicate predicate);

    /**
     * @return a new date-time parameter; its value is the next element of the parameter array
     */
    IDateTimeArg newDateTimeArg();

    /**
     * Makes the query answer each item once.
     */
    IItemQuery distinct();
}
