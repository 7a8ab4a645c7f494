// Stand-in for the team server's API: a field of a query model.
package com.ibm.team.repository.common.query.ast;

/**
 * A field of a query model, usable in selections and predicates.
 */
public interface IField {
}
