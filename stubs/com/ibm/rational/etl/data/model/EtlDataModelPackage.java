// Stand-in for the team server's API: EMF package of the XDC (data configuration) model.
package com.ibm.rational.etl.data.model;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The EPackage of XDC files, built in code and registered in EPackage.Registry.INSTANCE under
 * {@link #eNS_URI}. Touch {@link #eINSTANCE} before loading an XDC file.
 *
 * <pre>
 * XMLDataConfiguration: resourceGroupCategory (1, contained ResourceGroupCategory)
 * ResourceGroupCategory: name; resourceGroupCategory (*, contained); resourceGroup (*, contained ResourceGroup)
 * ResourceGroup: name, guid, url, authentication, authtype (int), linkable (boolean), testRelativePath;
 *     resource (*, contained Resource); containedCategory (1, contained ResourceGroupCategory);
 *     target (1, ResourceGroup, not contained)
 * Resource: name
 * </pre>
 */
public class EtlDataModelPackage extends EPackageImpl {

    public static final String eNAME = "model";

    public static final String eNS_URI = "http:///com/ibm/rational/etl/data/model.ecore";

    public static final String eNS_PREFIX = "etl";

    /** The package; registered when this class is initialised. */
    public static final EtlDataModelPackage eINSTANCE = init();

    private EClass xmlDataConfiguration;

    private EReference xmlDataConfigurationResourceGroupCategory;

    private EClass resourceGroupCategory;

    private EAttribute resourceGroupCategoryName;

    private EReference resourceGroupCategoryResourceGroupCategory;

    private EReference resourceGroupCategoryResourceGroup;

    private EClass resourceGroup;

    private EAttribute resourceGroupName;

    private EAttribute resourceGroupGuid;

    private EAttribute resourceGroupUrl;

    private EAttribute resourceGroupAuthentication;

    private EAttribute resourceGroupAuthtype;

    private EAttribute resourceGroupLinkable;

    private EAttribute resourceGroupTestRelativePath;

    private EReference resourceGroupResource;

    private EReference resourceGroupContainedCategory;

    private EReference resourceGroupTarget;

    private EClass resource;

    private EAttribute resourceName;

    private EtlDataModelPackage() {
    }

    private static synchronized EtlDataModelPackage init() {
        Object registered = EPackage.Registry.INSTANCE.get(eNS_URI);
        if (registered instanceof EtlDataModelPackage) {
            return (EtlDataModelPackage) registered;
        }
        EtlDataModelPackage p = new EtlDataModelPackage();
        p.setName(eNAME);
        p.setNsURI(eNS_URI);
        p.setNsPrefix(eNS_PREFIX);
        p.setEFactoryInstance(EtlDataModelFactory.eINSTANCE);
        p.build();
        EPackage.Registry.INSTANCE.put(eNS_URI, p);
        return p;
    }

    private void build() {
        EcorePackage ecore = EcorePackage.eINSTANCE;
        xmlDataConfiguration = eClass("XMLDataConfiguration");
        resourceGroupCategory = eClass("ResourceGroupCategory");
        resourceGroup = eClass("ResourceGroup");
        resource = eClass("Resource");

        xmlDataConfigurationResourceGroupCategory = reference(xmlDataConfiguration, "resourceGroupCategory", resourceGroupCategory, true, false);

        resourceGroupCategoryName = attribute(resourceGroupCategory, "name", ecore.getEString());
        resourceGroupCategoryResourceGroupCategory = reference(resourceGroupCategory, "resourceGroupCategory", resourceGroupCategory, true, true);
        resourceGroupCategoryResourceGroup = reference(resourceGroupCategory, "resourceGroup", resourceGroup, true, true);

        resourceGroupName = attribute(resourceGroup, "name", ecore.getEString());
        resourceGroupGuid = attribute(resourceGroup, "guid", ecore.getEString());
        resourceGroupUrl = attribute(resourceGroup, "url", ecore.getEString());
        resourceGroupAuthentication = attribute(resourceGroup, "authentication", ecore.getEString());
        resourceGroupAuthtype = attribute(resourceGroup, "authtype", ecore.getEInt());
        resourceGroupLinkable = attribute(resourceGroup, "linkable", ecore.getEBoolean());
        resourceGroupTestRelativePath = attribute(resourceGroup, "testRelativePath", ecore.getEString());
        resourceGroupResource = reference(resourceGroup, "resource", resource, true, true);
        resourceGroupContainedCategory = reference(resourceGroup, "containedCategory", resourceGroupCategory, true, false);
        resourceGroupTarget = reference(resourceGroup, "target", resourceGroup, false, false);

        resourceName = attribute(resource, "name", ecore.getEString());
    }

    private EClass eClass(String name) {
        EClass c = EcoreFactory.eINSTANCE.createEClass();
        c.setName(name);
        getEClassifiers().add(c);
        return c;
    }

    private static EAttribute attribute(EClass owner, String name, EClassifier type) {
        EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
        a.setName(name);
        a.setEType(type);
        owner.getEStructuralFeatures().add(a);
        return a;
    }

    private static EReference reference(EClass owner, String name, EClass type, boolean containment, boolean many) {
        EReference r = EcoreFactory.eINSTANCE.createEReference();
        r.setName(name);
        r.setEType(type);
        r.setContainment(containment);
        r.setUpperBound(many ? -1 : 1);
        owner.getEStructuralFeatures().add(r);
        return r;
    }

    public EClass getXMLDataConfiguration() {
        return xmlDataConfiguration;
    }

    public EReference getXMLDataConfiguration_ResourceGroupCategory() {
        return xmlDataConfigurationResourceGroupCategory;
    }

    public EClass getResourceGroupCategory() {
        return resourceGroupCategory;
    }

    public EAttribute getResourceGroupCategory_Name() {
        return resourceGroupCategoryName;
    }

    public EReference getResourceGroupCategory_ResourceGroupCategory() {
        return resourceGroupCategoryResourceGroupCategory;
    }

    public EReference getResourceGroupCategory_ResourceGroup() {
        return resourceGroupCategoryResourceGroup;
    }

    public EClass getResourceGroup() {
        return resourceGroup;
    }

    public EAttribute getResourceGroup_Name() {
        return resourceGroupName;
    }

    public EAttribute getResourceGroup_Guid() {
        return resourceGroupGuid;
    }

    public EAttribute getResourceGroup_Url() {
        return resourceGroupUrl;
    }

    public EAttribute getResourceGroup_Authentication() {
        return resourceGroupAuthentication;
    }

    public EAttribute getResourceGroup_Authtype() {
        return resourceGroupAuthtype;
    }

    public EAttribute getResourceGroup_Linkable() {
        return resourceGroupLinkable;
    }

    public EAttribute getResourceGroup_TestRelativePath() {
        return resourceGroupTestRelativePath;
    }

    public EReference getResourceGroup_Resource() {
        return resourceGroupResource;
    }

    public EReference getResourceGroup_ContainedCategory() {
        return resourceGroupContainedCategory;
    }

    public EReference getResourceGroup_Target() {
        return resourceGroupTarget;
    }

    public EClass getResource() {
        return resource;
    }

    public EAttribute getResource_Name() {
        return resourceName;
    }
}
