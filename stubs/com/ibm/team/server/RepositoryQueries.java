// Stand-in for the team server's API: the query service, which runs item and data queries over the repository's items.
package com.ibm.team.server;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.query.AbstractQuery;
import com.ibm.team.repository.common.internal.query.DataQuery;
import com.ibm.team.repository.common.internal.query.ItemQuery;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryModelField;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.ComparisonPredicate;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDateTimeArg;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Runs queries over the items of {@link RepositoryItems}. A query is evaluated as a join: each
 * item of the query model's type, bound along every reference path its fields use (a many-valued
 * reference gives one row per target, an empty or missing one a row of nulls); the rows for which
 * every filter holds are the result. Item queries answer the handles of the rows' items, data
 * queries the values of the selected fields in selection order; distinct drops repeated results.
 */
public class RepositoryQueries implements IServerQueryService {

    private final RepositoryItems repository;

    RepositoryQueries(RepositoryItems repository) {
        this.repository = repository;
    }

    public IItemQueryResult queryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException {
        ItemQuery itemQuery = (ItemQuery) query;
        Collection<IItemHandle> handles = itemQuery.isDistinct() ? new LinkedHashSet<IItemHandle>() : new ArrayList<IItemHandle>();
        for (Map<String, Object> row : rows(itemQuery, new ArrayList<IField>(), parameters)) {
            handles.add(((RepositoryItem) row.get("")).handle());
        }
        final Iterator<IItemHandle> iterator = handles.iterator();
        return new IItemQueryResult() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public IItemHandle nextHandle() {
                return iterator.next();
            }

            public void close() {
            }
        };
    }

    public IDataQueryResult queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException {
        DataQuery dataQuery = (DataQuery) query;
        List<IField> selections = dataQuery.getSelections();
        List<String> names = new ArrayList<String>();
        for (IField field : selections) {
            names.add(field.toString());
        }
        Collection<List<Object>> values = dataQuery.isDistinct() ? new LinkedHashSet<List<Object>>() : new ArrayList<List<Object>>();
        for (Map<String, Object> row : rows(dataQuery, selections, parameters)) {
            List<Object> rowValues = new ArrayList<Object>();
            for (IField field : selections) {
                rowValues.add(value(row, (AbstractQueryModelField) field));
            }
            values.add(rowValues);
        }
        final Iterator<List<Object>> iterator = values.iterator();
        return new IDataQueryResult() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public IDataRow nextDataRow() {
                return new Row(names, iterator.next());
            }

            public void close() {
            }
        };
    }

    /**
     * @return the rows of the query for which all filters hold: each row binds every model path
     *         used ("" is the queried item) to an item, a helper's property map or null
     */
    private List<Map<String, Object>> rows(AbstractQuery query, List<IField> selections, Object[] parameters) throws TeamRepositoryException {
        if (!(query.getModel() instanceof AbstractQueryPathModel) || query.getModel().getItemType() == null) {
            throw new TeamRepositoryException("Not an item query model: " + query.getModel());
        }
        List<AbstractQueryModelField> fields = new ArrayList<AbstractQueryModelField>();
        for (IField field : selections) {
            fields.add(field(query, field));
        }
        for (IPredicate filter : query.getFilters()) {
            fields.add(field(query, ((ComparisonPredicate) filter).getField()));
        }
        // every model on the fields' paths, parents first
        Map<String, AbstractQueryPathModel> models = new LinkedHashMap<String, AbstractQueryPathModel>();
        for (AbstractQueryModelField field : fields) {
            addModel(models, field.getModel());
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (RepositoryItem item : repository.getItems(query.getModel().getItemType())) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("", item);
            rows.add(row);
        }
        for (AbstractQueryPathModel model : models.values()) {
            if (model.getParent() == null) {
                continue;
            }
            List<Map<String, Object>> joined = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : rows) {
                for (Object target : targets(property(row.get(model.getParent().getPath()), model.getReferenceName()))) {
                    Map<String, Object> copy = new HashMap<String, Object>(row);
                    copy.put(model.getPath(), target);
                    joined.add(copy);
                }
            }
            rows = joined;
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            boolean matches = true;
            for (IPredicate filter : query.getFilters()) {
                matches &= holds((ComparisonPredicate) filter, row, parameters);
            }
            if (matches) {
                result.add(row);
            }
        }
        return result;
    }

    /** @return the field, checked to belong to the query's model */
    private static AbstractQueryModelField field(AbstractQuery query, IField field) throws TeamRepositoryException {
        if (field instanceof AbstractQueryModelField) {
            AbstractQueryPathModel root = ((AbstractQueryModelField) field).getModel();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            if (root == query.getModel()) {
                return (AbstractQueryModelField) field;
            }
        }
        throw new TeamRepositoryException("The field " + field + " is not one of the query's model " + query.getModel());
    }

    private static void addModel(Map<String, AbstractQueryPathModel> models, AbstractQueryPathModel model) {
        if (model.getParent() != null) {
            addModel(models, model.getParent());
        }
        models.putIfAbsent(model.getPath(), model);
    }

    /** @return the property of an item or a helper's property map; null for null */
    private static Object property(Object object, String name) {
        if (object instanceof RepositoryItem) {
            return ((RepositoryItem) object).get(name);
        } else if (object instanceof Map) {
            return ((Map<?, ?>) object).get(name);
        }
        return null;
    }

    /** @return what a reference value leads to: items for handles, the maps of helpers; [null] for none */
    private List<Object> targets(Object value) {
        List<Object> targets = new ArrayList<Object>();
        for (Object element : value instanceof List ? (List<?>) value : Arrays.asList(value)) {
            targets.add(element instanceof IItemHandle ? repository.getItem(((IItemHandle) element).getItemId()) : element);
        }
        if (targets.isEmpty()) {
            targets.add(null);
        }
        return targets;
    }

    private static Object value(Map<String, Object> row, AbstractQueryModelField field) {
        return property(row.get(field.getModel().getPath()), field.getName());
    }

    /** A comparison holds when neither side is null and the field's value compares as the operator says. */
    private static boolean holds(ComparisonPredicate predicate, Map<String, Object> row, Object[] parameters) throws TeamRepositoryException {
        Object left = value(row, predicate.getField());
        Object right = predicate.getArgument();
        if (right instanceof IDateTimeArg) {
            int index = ((IDateTimeArg) right).getIndex();
            if (parameters == null || index >= parameters.length) {
                throw new TeamRepositoryException("No value for the query parameter " + index);
            }
            right = parameters[index];
        }
        if (left == null || right == null) {
            return false;
        }
        int comparison = compare(left, right);
        // Greater-than is the only operator this stub evaluates: equals, less-than and every other
        // operator end in a TeamRepositoryException here, whereas the real query service evaluates
        // them.
        if (predicate.getOperator().equals(ComparisonPredicate.GT)) {
            return comparison > 0;
        }
        throw new TeamRepositoryException("Unknown operator " + predicate.getOperator());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object left, Object right) throws TeamRepositoryException {
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        } else if (left instanceof Comparable && left.getClass().isInstance(right)) {
            return ((Comparable) left).compareTo(right);
        }
        throw new TeamRepositoryException("Cannot compare " + left + " with " + right);
    }

    /** A row of a data query: the selected values, by position or by field path. */
    static final class Row implements IDataRow {

        private final List<String> names;

        private final List<Object> values;

        Row(List<String> names, List<Object> values) {
            this.names = names;
            this.values = values;
        }

        private int position(String fieldName) {
            int position = names.indexOf(fieldName);
            if (position < 0) {
                throw new IllegalArgumentException("No field " + fieldName + " in " + names);
            }
            return position;
        }

        public Object getObject(int fieldPosition) {
            return values.get(fieldPosition);
        }

        public Object getObject(String fieldName) {
            return getObject(position(fieldName));
        }

        private Number number(int fieldPosition) {
            Object value = values.get(fieldPosition);
            return value == null ? Integer.valueOf(0) : (Number) value;
        }

        public boolean getBoolean(int fieldPosition) {
            return Boolean.TRUE.equals(values.get(fieldPosition));
        }

        public boolean getBoolean(String fieldName) {
            return getBoolean(position(fieldName));
        }

        public BigDecimal getDecimal(int fieldPosition) {
            Object value = values.get(fieldPosition);
            return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }

        public BigDecimal getDecimal(String fieldName) {
            return getDecimal(position(fieldName));
        }

        public int getInt(int fieldPosition) {
            return number(fieldPosition).intValue();
        }

        public int getInt(String fieldName) {
            return getInt(position(fieldName));
        }

        public long getLong(int fieldPosition) {
            return number(fieldPosition).longValue();
        }

        public long getLong(String fieldName) {
            return getLong(position(fieldName));
        }

        public float getFloat(int fieldPosition) {
            return number(fieldPosition).floatValue();
        }

        public float getFloat(String fieldName) {
            return getFloat(position(fieldName));
        }

        public double getDouble(int fieldPosition) {
            return number(fieldPosition).doubleValue();
        }

        public double getDouble(String fieldName) {
            return getDouble(position(fieldName));
        }

        public String getString(int fieldPosition) {
            Object value = values.get(fieldPosition);
            return value == null ? null : value.toString();
        }

        public String getString(String fieldName) {
            return getString(position(fieldName));
        }

        public Timestamp getTimestamp(int fieldPosition) {
            Object value = values.get(fieldPosition);
            return value == null || value instanceof Timestamp ? (Timestamp) value : new Timestamp(((Date) value).getTime());
        }

        public Timestamp getTimestamp(String fieldName) {
            return getTimestamp(position(fieldName));
        }

        public UUID getUUID(int fieldPosition) {
            return (UUID) values.get(fieldPosition);
        }

        public UUID getUUID(String fieldName) {
            return getUUID(position(fieldName));
        }

        public IItemType getItemType(int fieldPosition) {
            return (IItemType) values.get(fieldPosition);
        }

        public IItemType getItemType(String fieldName) {
            return getItemType(position(fieldName));
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
