// Stand-in for the team server's API: EMF factory of the repository model.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the repository model.
 */
public interface RepositoryFactory extends EFactory {

    RepositoryFactory eINSTANCE = (RepositoryFactory) RepositoryPackage.eINSTANCE.getEFactoryInstance();

    DataQueryPage createDataQueryPage();

    DataField createDataField();
}
