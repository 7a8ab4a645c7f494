// Stand-in for the team server's API: a date-time query model field.
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IDateTimeArg;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * A date-time field of a query model.
 */
public class DateTimeField extends AbstractQueryModelField {

    public DateTimeField(AbstractQueryPathModel model, String name) {
        super(model, name, ElementType.DATE_TIME_LITERAL);
    }

    /**
     * @return the predicate "this field is later than the argument"
     */
    public IPredicate _gt(IDateTimeArg arg) {
        return new ComparisonPredicate(this, ComparisonPredicate.GT, arg);
    }
}
