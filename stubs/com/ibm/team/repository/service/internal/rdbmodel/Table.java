// Stand-in for the team server's API: relational model of a database table.
package com.ibm.team.repository.service.internal.rdbmodel;

import java.util.ArrayList;
import java.util.List;

/** A table of the relational model. */
public class Table {

    private final String logicalName;
    private final String dbName;
    private final List<Column> columns = new ArrayList<Column>();
    private final List<Index> indices = new ArrayList<Index>();
    private Key primaryKey;

    public Table(String logicalName, String dbName) {
        this.logicalName = logicalName;
        this.dbName = dbName;
    }

    public String getLogicalName() {
        return logicalName;
    }

    /** The table's database name (unqualified). */
    public String getDbName() {
        return dbName;
    }

    /** The columns, in creation order (live list). */
    public List<Column> getColumns() {
        return columns;
    }

    /** The primary key, or null. */
    public Key getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Key primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The indices, in creation order (live list). */
    public List<Index> getIndices() {
        return indices;
    }
}
