// Stand-in for the team server's API: relational model of a table index.
package com.ibm.team.repository.service.internal.rdbmodel;

import java.util.Collections;
import java.util.List;

/** An index of the relational model. */
public class Index {

    private final String name;
    private final List<Column> columns;

    public Index(String name, List<Column> columns) {
        this.name = name;
        this.columns = Collections.unmodifiableList(columns);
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
