// Stand-in for the team server's API: a column of a data query page (EMF).
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.query.IDataField;

/**
 * A column of a data query page.
 */
public interface DataField extends EObject, IDataField {

    void setName(String name);

    /**
     * @param fieldType the type code, see {@link IDataField#getFieldType()}
     */
    void setFieldType(int fieldType);
}
