package com.ibm.team.datawarehouse.common;

/**
 * A field (column) of a table descriptor.
 */
public interface IFieldDescriptor {

    String getName();

    void setName(String name);

    String getDbName();

    void setDbName(String dbName);

    String getQualifiedDbName();

    void setQualifiedDbName(String qualifiedDbName);

    FieldKind getFieldKind();

    void setFieldKind(FieldKind fieldKind);

    /**
     * @return the flag bits of the field, 0 by default
     */
    int getFlags();

    void setFlags(int flags);

    /**
     * @return the size of the field, -1 when unset
     */
    long getSize();

    void setSize(long size);

    /**
     * @return the database type of the column
     */
    String getFieldDbKind();

    void setFieldDbKind(String fieldDbKind);

    /**
     * @return the table this field is a foreign key to, or <code>null</code>
     */
    ITableDescriptor getReference();

    void setReference(ITableDescriptor reference);

    /**
     * @return the aggregation kind, {@link AggregationKind#NONE} by default
     */
    AggregationKind getAggregationKind();

    void setAggregationKind(AggregationKind aggregationKind);

    /**
     * @return the table containing this field, or <code>null</code>
     */
    ITableDescriptor getTableDescriptor();
}
