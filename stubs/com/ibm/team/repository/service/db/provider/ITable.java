// Stand-in for the team server's API: description of a database table.
package com.ibm.team.repository.service.db.provider;

import java.util.List;

/** A database table. */
public interface ITable {

    /** The table's database name. */
    String getName();

    ISchema getSchema();

    List<IColumn> getColumns();

    /** The primary key, or null. */
    IPrimaryKey getPrimaryKey();

    List<IIndex> getIndices();
}
