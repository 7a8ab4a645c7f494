package com.ibm.team.datawarehouse.common;

/**
 * The primary key of a table descriptor: one field of that table.
 */
public interface IKeyDescriptor {

    void setName(String name);

    String getDbName();

    void setDbName(String dbName);

    /**
     * @return the key field, one of the fields of the table containing this key
     */
    IFieldDescriptor getFieldDescriptor();
}
