// Stand-in for the team server's API: an item type.
package com.ibm.team.repository.common.internal;

import java.util.function.Supplier;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * An item type: its names, how its handles are made and its query model.
 * One instance per type (see {@link ItemTypeRegistry}).
 */
public final class ItemType implements IItemType {

    /**
     * Creates handles of one item type.
     */
    public interface HandleFactory {
        IItemHandle create(IItemType itemType, UUID itemId);
    }

    private final String namespaceURI;

    private final String name;

    private final HandleFactory handleFactory;

    private final Supplier<? extends IDynamicItemQueryModel> queryModel;

    private EClass eClass;

    /**
     * @param queryModel answers the type's query model; null if the type has none
     */
    public ItemType(String namespaceURI, String name, HandleFactory handleFactory, Supplier<? extends IDynamicItemQueryModel> queryModel) {
        this.namespaceURI = namespaceURI;
        this.name = name;
        this.handleFactory = handleFactory;
        this.queryModel = queryModel;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getName() {
        return name;
    }

    public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
        return handleFactory.create(this, itemId);
    }

    public IDynamicItemQueryModel getQueryModel() {
        return queryModel == null ? null : queryModel.get();
    }

    /**
     * {@code EClass.class} gives an EClass named like the type whose EReferences are the
     * references of its query model (many-valued where the model says so).
     */
    public Object getAdapter(Class adapter) {
        if (adapter == EClass.class) {
            return getEClass();
        }
        return null;
    }

    private synchronized EClass getEClass() {
        if (eClass == null) {
            EClass c = EcoreFactory.eINSTANCE.createEClass();
            c.setName(name);
            IDynamicItemQueryModel model = getQueryModel();
            if (model != null) {
                for (String referenceName : model.getAllReferences()) {
                    EReference reference = EcoreFactory.eINSTANCE.createEReference();
                    reference.setName(referenceName);
                    reference.setEType(EcoreFactory.eINSTANCE.createEClass());
                    boolean many = model instanceof AbstractQueryPathModel && ((AbstractQueryPathModel) model).isManyReference(referenceName);
                    reference.setUpperBound(many ? -1 : 1);
                    c.getEStructuralFeatures().add(reference);
                }
            }
            eClass = c;
        }
        return eClass;
    }

    public boolean isUnmanaged() {
        return false;
    }

    public boolean isInternal() {
        return false;
    }

    public boolean isApplicationManaged() {
        return false;
    }

    /**
     * @return "namespaceURI.name", the form {@link com.ibm.team.repository.common.internal.util.ItemUtil} reads
     */
    @Override
    public String toString() {
        return namespaceURI + '.' + name;
    }
}
