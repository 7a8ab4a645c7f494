// Stand-in for the team server's API: the root of an XDC file.
package com.ibm.rational.etl.data.model;

import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * The root of an XDC file: one top category.
 */
public class XMLDataConfiguration extends EObjectImpl {

    public XMLDataConfiguration() {
        eSetClass(EtlDataModelPackage.eINSTANCE.getXMLDataConfiguration());
    }

    public ResourceGroupCategory getResourceGroupCategory() {
        return (ResourceGroupCategory) eGet(EtlDataModelPackage.eINSTANCE.getXMLDataConfiguration_ResourceGroupCategory());
    }
}
