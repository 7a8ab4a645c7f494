package com.ibm.team.datawarehouse.common;

import java.util.List;

/**
 * A table of a snapshot: its fields, primary key and indices. Also the base type of view, item and data
 * descriptors.
 */
public interface ITableDescriptor {

    String getName();

    void setName(String name);

    String getDbName();

    void setDbName(String dbName);

    String getQualifiedDbName();

    void setQualifiedDbName(String qualifiedDbName);

    void setProviderKind(ProviderKind providerKind);

    boolean isComplex();

    void setComplex(boolean complex);

    /**
     * @return the name of the snapshot containing this table, or <code>null</code> when it has no snapshot
     */
    String getSnapshotName();

    /**
     * @return the live, ordered list of the fields this table contains
     */
    List<IFieldDescriptor> getFieldDescriptors();

    /**
     * @param name the logical name of a field
     * @return the contained field of that name, or <code>null</code> if there is none
     */
    IFieldDescriptor getFieldDescriptor(String name);

    /**
     * @return the field of the primary key, or <code>null</code> when the table has no key
     */
    IFieldDescriptor getKeyFieldDescriptor();

    /**
     * Makes the given field the key field: creates the key descriptor if needed and points it at the field.
     * <code>null</code> removes the key descriptor.
     */
    void setKeyFieldDescriptor(IFieldDescriptor field);

    /**
     * @return the contained key descriptor, or <code>null</code> when the table has no key
     */
    IKeyDescriptor getKeyDescriptor();

    /**
     * @return the live, ordered list of the indices this table contains
     */
    List<IIndexDescriptor> getIndexDescriptors();

    /**
     * @return the public fields (all fields of the table), never <code>null</code>
     */
    List<IFieldDescriptor> getPublicFieldDescriptors();

    /**
     * @return the private fields (none), never <code>null</code>
     */
    List<IFieldDescriptor> getPrivateFieldDescriptors();

    /**
     * @return the fields that order the rows (none), never <code>null</code>
     */
    List<IFieldDescriptor> getOrderFieldDescriptors();
}
