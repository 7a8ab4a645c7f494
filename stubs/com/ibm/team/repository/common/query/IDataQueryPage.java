// Stand-in for the team server's API: a page of data query results.
package com.ibm.team.repository.common.query;

import java.util.List;

/**
 * A page of data query results: the columns and the values of its rows.
 */
public interface IDataQueryPage {

    /**
     * @return the columns (IDataField elements)
     */
    List getDataFields();
}
