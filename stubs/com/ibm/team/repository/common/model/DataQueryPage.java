// Stand-in for the team server's API: a page of data query results (EMF).
package com.ibm.team.repository.common.model;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.query.IDataQueryPage;

/**
 * A page of data query results. The values of all rows lie one after another in
 * {@link #getRawData()}: row p, field i is at {@code p * getDataFields().size() + i}.
 */
public interface DataQueryPage extends EObject, IDataQueryPage {

    /**
     * @return the columns (contained)
     */
    EList<DataField> getDataFields();

    /**
     * @return the values as text; nulls and duplicates are kept, set() is supported
     */
    EList<String> getRawData();
}
