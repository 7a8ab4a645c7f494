// Stand-in for the team server's API: a field-versus-argument query condition.
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * Compares a field with an argument, e.g. {@code modified > ?}.
 */
public class ComparisonPredicate implements IPredicate {

    /** The "greater than" operator. */
    public static final String GT = ">";

    private final AbstractQueryModelField field;

    private final String operator;

    private final Object argument;

    public ComparisonPredicate(AbstractQueryModelField field, String operator, Object argument) {
        this.field = field;
        this.operator = operator;
        this.argument = argument;
    }

    public AbstractQueryModelField getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * @return the right operand: a query argument (e.g. IDateTimeArg) or a constant
     */
    public Object getArgument() {
        return argument;
    }

    @Override
    public String toString() {
        return field + " " + operator + " " + argument;
    }
}
