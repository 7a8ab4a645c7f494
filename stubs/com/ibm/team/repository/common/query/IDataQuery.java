// Stand-in for the team server's API: a query that answers field values.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.query.DataQuery;
import com.ibm.team.repository.common.query.ast.IDateTimeArg;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * A query over a query model that answers the values of the selected fields.
 */
public interface IDataQuery {

    /**
     * Creates data queries.
     */
    interface IFactory {
        IDataQuery newInstance(IDynamicQueryModel model);
    }

    IFactory FACTORY = DataQuery.FACTORY;

    /**
     * Adds a field to the selection (columns in the order added).
     */
    IDataQuery select(IField field);

    /**
     * Adds a filter condition (all conditions must hold).
     */
    IDataQuery filter(IPredicate predicate);

    /**
     * @return a new date-time parameter; its value is the next element of the parameter array
     */
    IDateTimeArg newDateTimeArg();
}
