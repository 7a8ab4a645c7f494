// Stand-in for the team server's API: the repository model's EFactory.
package com.ibm.team.repository.common.model.impl;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.DataField;
import com.ibm.team.repository.common.model.DataQueryPage;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * Creates the repository model's objects and converts its data types to and from text.
 */
public class RepositoryFactoryImpl extends EFactoryImpl implements RepositoryFactory {

    /**
     * Only the DataQueryPage and DataField classes can be created here, and any other class throws
     * IllegalArgumentException, whereas the server's generated factory also creates the other
     * concrete classes of the repository model.
     */
    @Override
    public EObject create(EClass eClass) {
        RepositoryPackage p = (RepositoryPackage) getEPackage();
        if (eClass == p.getDataQueryPage()) {
            return createDataQueryPage();
        }
        if (eClass == p.getDataField()) {
            return createDataField();
        }
        throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
    }

    public DataQueryPage createDataQueryPage() {
        return new DataQueryPageImpl();
    }

    public DataField createDataField() {
        return new DataFieldImpl();
    }

    @Override
    public Object createFromString(EDataType eDataType, String value) {
        RepositoryPackage p = (RepositoryPackage) getEPackage();
        if (eDataType == p.getUUID()) {
            return value == null ? null : UUID.valueOf(value);
        }
        if (eDataType == p.getTimestamp()) {
            return value == null ? null : Timestamp.valueOf(value);
        }
        return super.createFromString(eDataType, value);
    }

    @Override
    public String convertToString(EDataType eDataType, Object value) {
        RepositoryPackage p = (RepositoryPackage) getEPackage();
        if (eDataType == p.getUUID()) {
            return value == null ? null : ((UUID) value).getUuidValue();
        }
        if (eDataType == p.getTimestamp()) {
            return value == null ? null : value.toString();
        }
        return super.convertToString(eDataType, value);
    }
}
