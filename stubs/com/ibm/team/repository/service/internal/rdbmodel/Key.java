// Stand-in for the team server's API: relational model of a primary key.
package com.ibm.team.repository.service.internal.rdbmodel;

import java.util.Collections;
import java.util.List;

/** A primary key of the relational model. */
public class Key {

    private final Table table;
    private final String logicalName;
    private final String name;
    private final List<Column> columns;

    public Key(Table table, String logicalName, String name, List<Column> columns) {
        this.table = table;
        this.logicalName = logicalName;
        this.name = name;
        this.columns = Collections.unmodifiableList(columns);
    }

    /** The logical name, "&lt;table&gt;_PK". */
    public String getLogicalName() {
        return logicalName;
    }

    /** The key's database (constraint) name. */
    public String getName() {
        return name;
    }
}
