// Stand-in for the team server's API: relational model of a database schema.
package com.ibm.team.repository.service.internal.rdbmodel;

import java.util.ArrayList;
import java.util.List;

/** A database schema of the relational model, holding its tables. */
public class Schema {

    private final String dbName;
    private final String dbPath;
    private final boolean virtual;
    private final List<Table> tables = new ArrayList<Table>();

    public Schema(String dbName, String dbPath, boolean virtual) {
        this.dbName = dbName;
        this.dbPath = dbPath;
        this.virtual = virtual;
    }

    /** The schema's database name. */
    public String getDbName() {
        return dbName;
    }

    /** The name that qualifies the schema's objects in SQL. */
    public String getDbPath() {
        return dbPath;
    }

    /** A virtual schema has no database schema of its own. */
    public boolean isVirtual() {
        return virtual;
    }

    /** The tables, in creation order (live list). */
    public List<Table> getTables() {
        return tables;
    }

    /** The table's qualified name, e.g. "SCHEMA.TABLE". */
    public String getQualifiedName(Table table) {
        return getDbPath() + '.' + table.getDbName();
    }
}
