// Stand-in for the team server's API: a category of data sources in an XDC file.
package com.ibm.rational.etl.data.model;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A named category holding resource groups (data sources) and nested categories.
 */
public class ResourceGroupCategory extends EObjectImpl {

    public ResourceGroupCategory() {
        eSetClass(EtlDataModelPackage.eINSTANCE.getResourceGroupCategory());
    }

    public String getName() {
        return (String) eGet(EtlDataModelPackage.eINSTANCE.getResourceGroupCategory_Name());
    }

    /**
     * @return the nested categories (contained)
     */
    @SuppressWarnings("unchecked")
    public EList<ResourceGroupCategory> getResourceGroupCategory() {
        return (EList<ResourceGroupCategory>) eGet(EtlDataModelPackage.eINSTANCE.getResourceGroupCategory_ResourceGroupCategory());
    }

    /**
     * @return the resource groups (contained)
     */
    @SuppressWarnings("unchecked")
    public EList<ResourceGroup> getResourceGroup() {
        return (EList<ResourceGroup>) eGet(EtlDataModelPackage.eINSTANCE.getResourceGroupCategory_ResourceGroup());
    }
}
