// Stand-in for the team server's API: a query filter condition.
package com.ibm.team.repository.common.query.ast;

/**
 * A condition used to filter a query.
 */
public interface IPredicate {
}
