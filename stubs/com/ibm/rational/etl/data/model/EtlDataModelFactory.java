// Stand-in for the team server's API: EMF factory of the XDC model.
package com.ibm.rational.etl.data.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the XDC model.
 */
public class EtlDataModelFactory extends EFactoryImpl {

    public static final EtlDataModelFactory eINSTANCE = new EtlDataModelFactory();

    private EtlDataModelFactory() {
    }

    @Override
    public EObject create(EClass eClass) {
        EtlDataModelPackage p = EtlDataModelPackage.eINSTANCE;
        if (eClass == p.getXMLDataConfiguration()) {
            return createXMLDataConfiguration();
        }
        if (eClass == p.getResourceGroupCategory()) {
            return createResourceGroupCategory();
        }
        if (eClass == p.getResourceGroup()) {
            return createResourceGroup();
        }
        if (eClass == p.getResource()) {
            return createResource();
        }
        throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
    }

    public XMLDataConfiguration createXMLDataConfiguration() {
        return new XMLDataConfiguration();
    }

    public ResourceGroupCategory createResourceGroupCategory() {
        return new ResourceGroupCategory();
    }

    public ResourceGroup createResourceGroup() {
        return new ResourceGroup();
    }

    public Resource createResource() {
        return new Resource();
    }
}
