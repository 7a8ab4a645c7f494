// Stand-in for the team server's API: database table with a logical name.
package com.ibm.team.repository.service.db.provider;

/** A table that also has a logical name. */
public interface IEnhancedTable extends ITable {

    String getLogicalName();
}
