// Stand-in for the team server's API: description of a database view.
package com.ibm.team.repository.service.db.provider;

/** A database view. */
public interface IView {

    /** The view's database name. */
    String getName();

    ISchema getSchema();

    /** The SELECT statement of the view. */
    String getSelect();
}
