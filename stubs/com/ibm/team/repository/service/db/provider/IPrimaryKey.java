// Stand-in for the team server's API: description of a primary key.
package com.ibm.team.repository.service.db.provider;

import java.util.List;

/** A table's primary key. */
public interface IPrimaryKey {

    String getName();

    /** The key columns, in order. */
    List<IColumn> getColumns();

    ITable getTable();
}
