// Stand-in for the team server's API: a data source in an XDC file.
package com.ibm.rational.etl.data.model;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A resource group: a data source at a URL with its resources (views) and credentials.
 */
public class ResourceGroup extends EObjectImpl {

    private static EtlDataModelPackage p() {
        return EtlDataModelPackage.eINSTANCE;
    }

    public ResourceGroup() {
        eSetClass(p().getResourceGroup());
    }

    public String getName() {
        return (String) eGet(p().getResourceGroup_Name());
    }

    public void setName(String name) {
        eSet(p().getResourceGroup_Name(), name);
    }

    public String getGuid() {
        return (String) eGet(p().getResourceGroup_Guid());
    }

    public void setGuid(String guid) {
        eSet(p().getResourceGroup_Guid(), guid);
    }

    /**
     * @return the URL; may hold the variables $jts, $public, $rrc
     */
    public String getUrl() {
        return (String) eGet(p().getResourceGroup_Url());
    }

    public void setUrl(String url) {
        eSet(p().getResourceGroup_Url(), url);
    }

    /**
     * @return Base64 of "user:password"
     */
    public String getAuthentication() {
        return (String) eGet(p().getResourceGroup_Authentication());
    }

    public void setAuthentication(String authentication) {
        eSet(p().getResourceGroup_Authentication(), authentication);
    }

    public void setAuthtype(int authtype) {
        eSet(p().getResourceGroup_Authtype(), authtype);
    }

    public void setLinkable(boolean linkable) {
        eSet(p().getResourceGroup_Linkable(), linkable);
    }

    public String getTestRelativePath() {
        return (String) eGet(p().getResourceGroup_TestRelativePath());
    }

    public void setTestRelativePath(String testRelativePath) {
        eSet(p().getResourceGroup_TestRelativePath(), testRelativePath);
    }

    /**
     * @return the resources (contained)
     */
    @SuppressWarnings("unchecked")
    public EList<Resource> getResource() {
        return (EList<Resource>) eGet(p().getResourceGroup_Resource());
    }

    /**
     * @return the contained category of nested groups, or null when the group has none
     */
    public ResourceGroupCategory getContainedCategory() {
        return (ResourceGroupCategory) eGet(p().getResourceGroup_ContainedCategory());
    }

    public void setTarget(ResourceGroup target) {
        eSet(p().getResourceGroup_Target(), target);
    }
}
