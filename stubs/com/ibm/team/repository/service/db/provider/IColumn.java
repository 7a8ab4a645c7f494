// Stand-in for the team server's API: description of a table column.
package com.ibm.team.repository.service.db.provider;

/** A table column. */
public interface IColumn {

    String getName();

    /** The column's SQL type, e.g. "VARCHAR(250)". */
    String getDbType();

    boolean isNullable();

    ITable getTable();
}
