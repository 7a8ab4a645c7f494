// Stand-in for the team server's API: relational model of a table column.
package com.ibm.team.repository.service.internal.rdbmodel;

import org.eclipse.emf.ecore.EDataType;

/**
 * A column of the relational model. It maps its EMF data type (and the size of a string
 * column) to a Derby column type. Equality is identity.
 */
public class Column {

    /** The largest Derby VARCHAR. */
    public static final int MAX_VARCHAR_SIZE = 32672;

    private final Table table;
    private final String name;
    private final String dbType;

    /**
     * @param size the size of a string column, in bytes; -1 for other columns
     * @throws IllegalArgumentException when the type has no column type, or a string has no valid size
     */
    public Column(Table table, String name, EDataType dataType, int size) {
        this.table = table;
        this.name = name;
        this.dbType = dbTypeOf(dataType.getInstanceClassName(), size);
    }

    private static String dbTypeOf(String javaType, int size) {
        if ("java.lang.String".equals(javaType)) {
            if (size < 1 || size > MAX_VARCHAR_SIZE) {
                throw new IllegalArgumentException("String column size " + size + " is not within 1.." + MAX_VARCHAR_SIZE);
            }
            return "VARCHAR(" + size + ")";
        }
        if ("boolean".equals(javaType) || "java.lang.Boolean".equals(javaType)) {
            return "SMALLINT";
        }
        if ("int".equals(javaType) || "java.lang.Integer".equals(javaType)) {
            return "INTEGER";
        }
        if ("long".equals(javaType) || "java.lang.Long".equals(javaType)) {
            return "BIGINT";
        }
        if ("float".equals(javaType) || "java.lang.Float".equals(javaType)) {
            return "REAL";
        }
        if ("double".equals(javaType) || "java.lang.Double".equals(javaType)) {
            return "DOUBLE";
        }
        if ("java.math.BigDecimal".equals(javaType)) {
            return "DECIMAL(31,8)";
        }
        if ("java.sql.Timestamp".equals(javaType)) {
            return "TIMESTAMP";
        }
        if ("com.ibm.team.repository.common.UUID".equals(javaType)) {
            return "VARCHAR(23)";
        }
        throw new IllegalArgumentException("No column type for " + javaType);
    }

    public Table getTable() {
        return table;
    }

    /** The column's database name. */
    public String getName() {
        return name;
    }

    /** The Derby column type, e.g. "VARCHAR(250)", "BIGINT", "TIMESTAMP". */
    public String getDbType() {
        return dbType;
    }
}
