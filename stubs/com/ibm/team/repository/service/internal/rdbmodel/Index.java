// Stand-in for the team server's API: relational model of a table index.
package com.ibm.team.repository.service.internal.rdbmodel;

import java.util.Collections;
import java.util.List;

/** An index of the relational model. */
public class Index {

    private final Table table;
    private final String logicalName;
    private final String name;
    private final List<Column> columns;
    private final boolean unique;

    public Index(Table table, String logicalName, String name, List<Column> columns, boolean unique) {
        this.table = table;
        this.logicalName = logicalName;
        this.name = name;
        this.columns = Collections.unmodifiableList(columns);
        this.unique = unique;
    }

    /** The index's database name. */
    public String getName() {
        return name;
    }

    /** The indexed columns, in the order given. */
    public List<Column> getColumns() {
        return columns;
    }
}
