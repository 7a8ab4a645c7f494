// Stand-in for the team server's API: a resource (view) of a data source in an XDC file.
package com.ibm.rational.etl.data.model;

import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A resource (a view answering rows) of a resource group.
 */
public class Resource extends EObjectImpl {

    public Resource() {
        eSetClass(EtlDataModelPackage.eINSTANCE.getResource());
    }

    public String getName() {
        return (String) eGet(EtlDataModelPackage.eINSTANCE.getResource_Name());
    }
}
