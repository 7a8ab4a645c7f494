// Stand-in for the team server's API: the query model of an item type.
package com.ibm.team.repository.common.query.ast;

/**
 * The query model of an item type.
 */
public interface IDynamicItemQueryModel extends IDynamicQueryModel {
}
