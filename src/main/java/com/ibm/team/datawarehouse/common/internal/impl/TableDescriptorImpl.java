/*
 * Models a table as EMF features of its EClass: names, provider kind, complex flag, contained
 * field descriptors, one optional key descriptor and index descriptors. Its snapshot is not stored
 * but read from the EMF container. The key field is reached through the contained
 * KeyDescriptorImpl, which setKeyFieldDescriptor creates on demand and clears on null. Subclasses
 * reuse every feature by passing their own EClass to the protected constructor.
 */
package com.ibm.team.datawarehouse.common.internal.impl;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IIndexDescriptor;
import com.ibm.team.datawarehouse.common.IKeyDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.ProviderKind;
import com.ibm.team.datawarehouse.common.internal.DatawarehousePackage;

/**
 * A plain table descriptor; it contains its fields, key and indices. Subclasses are the view, item and data
 * descriptors; this class itself implements none of them.
 */
public class TableDescriptorImpl extends EObjectImpl implements ITableDescriptor {

    protected TableDescriptorImpl() {
        this(DatawarehousePackage.TABLE_DESCRIPTOR);
    }

    /**
     * The given EClass must carry TABLE_DESCRIPTOR's features, because every accessor here reads
     * them by the TABLE_DESCRIPTOR constants.
     */
    protected TableDescriptorImpl(EClass eClass) {
        eSetClass(eClass);
    }

    public String getName() {
        return (String) eGet(DatawarehousePackage.TABLE_DESCRIPTOR__NAME);
    }

    public void setName(String name) {
        eSet(DatawarehousePackage.TABLE_DESCRIPTOR__NAME, name);
    }

    public String getDbName() {
        return (String) eGet(DatawarehousePackage.TABLE_DESCRIPTOR__DB_NAME);
    }

    public void setDbName(String dbName) {
        eSet(DatawarehousePackage.TABLE_DESCRIPTOR__DB_NAME, dbName);
    }

    public String getQualifiedDbName() {
        return (String) eGet(DatawarehousePackage.TABLE_DESCRIPTOR__QUALIFIED_DB_NAME);
    }

    public void setQualifiedDbName(String qualifiedDbName) {
        eSet(DatawarehousePackage.TABLE_DESCRIPTOR__QUALIFIED_DB_NAME, qualifiedDbName);
    }

    public void setProviderKind(ProviderKind providerKind) {
        eSet(DatawarehousePackage.TABLE_DESCRIPTOR__PROVIDER_KIND, providerKind);
    }

    public boolean isComplex() {
        return (Boolean) eGet(DatawarehousePackage.TABLE_DESCRIPTOR__COMPLEX);
    }

    public void setComplex(boolean complex) {
        eSet(DatawarehousePackage.TABLE_DESCRIPTOR__COMPLEX, complex);
    }

    public String getSnapshotName() {
        // Null when the table is not inside a snapshot or its container is another kind of object.
        EObject container = eContainer();
        return container instanceof ISnapshotDescriptor ? ((ISnapshotDescriptor) container).getName() : null;
    }

    @SuppressWarnings("unchecked")
    public List<IFieldDescriptor> getFieldDescriptors() {
        return (List<IFieldDescriptor>) eGet(DatawarehousePackage.TABLE_DESCRIPTOR__FIELD_DESCRIPTORS);
    }

    public IFieldDescriptor getFieldDescriptor(String name) {
        // Linear, exact, case-sensitive match on the field's model name, where the first match
        // wins. With fields id and ID, a search for ID returns the second; a null name or no match
        // gives null.
        for (IFieldDescriptor field : getFieldDescriptors()) {
            if (name != null && name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    public IFieldDescriptor getKeyFieldDescriptor() {
        // Null when no key is set; otherwise the key's field, which may itself be null.
        IKeyDescriptor key = getKeyDescriptor();
        return key == null ? null : key.getFieldDescriptor();
    }

    public void setKeyFieldDescriptor(IFieldDescriptor field) {
        // A null field clears the key feature, detaching the whole key descriptor with its names
        // rather than leaving an empty key.
        if (field == null) {
            eSet(DatawarehousePackage.TABLE_DESCRIPTOR__KEY_DESCRIPTOR, null);
            return;
        }
        // An existing key is reused, so its name and database name survive a change of field. The
        // cast requires the stored key to be a KeyDescriptorImpl.
        KeyDescriptorImpl key = (KeyDescriptorImpl) getKeyDescriptor();
        if (key == null) {
            key = new KeyDescriptorImpl();
            eSet(DatawarehousePackage.TABLE_DESCRIPTOR__KEY_DESCRIPTOR, key);
        }
        key.setFieldDescriptor(field);
    }

    public IKeyDescriptor getKeyDescriptor() {
        return (IKeyDescriptor) eGet(DatawarehousePackage.TABLE_DESCRIPTOR__KEY_DESCRIPTOR);
    }

    @SuppressWarnings("unchecked")
    public List<IIndexDescriptor> getIndexDescriptors() {
        return (List<IIndexDescriptor>) eGet(DatawarehousePackage.TABLE_DESCRIPTOR__INDEX_DESCRIPTORS);
    }

    /** All fields are public: an unmodifiable view of {@link #getFieldDescriptors()}. */
    public List<IFieldDescriptor> getPublicFieldDescriptors() {
        return Collections.unmodifiableList(getFieldDescriptors());
    }

    /** No field is private. */
    public List<IFieldDescriptor> getPrivateFieldDescriptors() {
        return Collections.emptyList();
    }

    /** No field orders the rows. */
    public List<IFieldDescriptor> getOrderFieldDescriptors() {
        return Collections.emptyList();
    }
}
