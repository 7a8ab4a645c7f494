// Stand-in for the team server's API: description of a database schema.
package com.ibm.team.repository.service.db.provider;

import java.util.List;

/** A database schema: its tables and views. */
public interface ISchema {

    /** The schema's database name. */
    String getName();

    List<ITable> getTables();

    List<IView> getViews();
}
