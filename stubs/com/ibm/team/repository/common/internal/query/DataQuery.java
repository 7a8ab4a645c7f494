// Stand-in for the team server's API: the recorded form of a data query.
package com.ibm.team.repository.common.internal.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * A data query as plain data: also the selected fields, in order.
 */
public class DataQuery extends AbstractQuery implements IDataQuery {

    public static final IDataQuery.IFactory FACTORY = new IDataQuery.IFactory() {
        public IDataQuery newInstance(IDynamicQueryModel model) {
            return new DataQuery(model);
        }
    };

    private final List<IField> selections = new ArrayList<IField>();

    public DataQuery(IDynamicQueryModel model) {
        super(model);
    }

    /**
     * @return the selected fields, in the order of the result columns
     */
    public List<IField> getSelections() {
        return Collections.unmodifiableList(selections);
    }

    public IDataQuery select(IField field) {
        selections.add(field);
        return this;
    }

    public IDataQuery filter(IPredicate predicate) {
        addFilter(predicate);
        return this;
    }
}
