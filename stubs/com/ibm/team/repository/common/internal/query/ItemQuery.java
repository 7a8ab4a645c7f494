// Stand-in for the team server's API: the recorded form of an item query.
package com.ibm.team.repository.common.internal.query;

import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * An item query as plain data.
 */
public class ItemQuery extends AbstractQuery implements IItemQuery {

    public static final IItemQuery.IFactory FACTORY = new IItemQuery.IFactory() {
        public IItemQuery newInstance(IDynamicQueryModel model) {
            return new ItemQuery(model);
        }
    };

    public ItemQuery(IDynamicQueryModel model) {
        super(model);
    }

    public IItemQuery filter(IPredicate predicate) {
        addFilter(predicate);
        return this;
    }

    public IItemQuery distinct() {
        setDistinct();
        return this;
    }
}
