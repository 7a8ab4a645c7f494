// Stand-in for the team server's API: description of a table index.
package com.ibm.team.repository.service.db.provider;

import java.util.List;

/** A table index. */
public interface IIndex {

    String getName();

    /** The indexed columns, in order. */
    List<IColumn> getColumns();

    boolean isUnique();

    ITable getTable();
}
