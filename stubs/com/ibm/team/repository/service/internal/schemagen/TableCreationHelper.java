// Stand-in for the team server's API: builds the relational model of generated tables.
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Key;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EcorePackage;

/** Builds tables, columns, primary keys and indices of a schema's relational model. */
public class TableCreationHelper {

    private final GenerationContext context;

    public TableCreationHelper(GenerationContext context) {
        this.context = context;
    }

    /**
     * Creates a table of that logical name in the schema; it replaces a table of the same
     * logical name made before.
     */
    public Table createTable(Schema schema, String name) {
        Table table = new Table(name, context.asValidTableName(name));
        List<Table> tables = schema.getTables();
        for (int i = 0; i < tables.size(); i++) {
            if (tables.get(i).getLogicalName().equals(name)) {
                tables.set(i, table);
                return table;
            }
        }
        tables.add(table);
        return table;
    }

    /**
     * Creates a string column of the given size in bytes (1 to {@link Column#MAX_VARCHAR_SIZE}).
     */
    public Column createStringColumn(Table table, String name, int size, boolean nullable) {
        return addColumn(new Column(table, columnName(table, name), EcorePackage.eINSTANCE.getEString(), size));
    }

    /**
     * Creates a column of that EMF data type (boolean, int, long, float, double, BigDecimal, or
     * the repository's Timestamp and UUID; strings need {@link #createStringColumn}).
     */
    public Column createColumn(Table table, EDataType type, String name, boolean nullable) {
        return addColumn(new Column(table, columnName(table, name), type, -1));
    }

    /** Sets the table's primary key, logical name "&lt;table&gt;_PK", on the columns (checked to be the table's). */
    public void addPrimaryKey(Table table, Column[] columns) {
        columnsOf(table, columns);
        String logicalName = table.getLogicalName() + "_PK";
        table.setPrimaryKey(new Key(logicalName, context.asValidKeyName(logicalName, null)));
    }

    /** Adds an index of that logical name on the columns, in the order given. */
    public void addIndex(Table table, Column[] columns, String logicalName, boolean unique) {
        table.getIndices().add(new Index(context.asValidKeyName(logicalName, null), columnsOf(table, columns)));
    }

    private static Column addColumn(Column column) {
        column.getTable().getColumns().add(column);
        return column;
    }

    /** A valid column name that no other column of the table has. */
    private static String columnName(Table table, String logicalName) {
        return GenerationContext.toValidName(logicalName, name -> {
            for (Column c : table.getColumns()) {
                if (c.getName().equals(name)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static List<Column> columnsOf(Table table, Column[] columns) {
        if (columns == null || columns.length == 0) {
            throw new IllegalArgumentException("No columns for " + table.getLogicalName());
        }
        List<Column> list = new ArrayList<Column>(columns.length);
        for (Column c : columns) {
            if (c == null || c.getTable() != table) {
                throw new IllegalArgumentException("Not a column of " + table.getLogicalName() + ": " + c);
            }
            list.add(c);
        }
        return list;
    }
}
