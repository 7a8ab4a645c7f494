package com.ibm.team.datawarehouse.common;

import java.util.List;

/**
 * A non-unique index of a table descriptor.
 */
public interface IIndexDescriptor {

    void setName(String name);

    String getDbName();

    void setDbName(String dbName);

    /**
     * @return the live, ordered list of the indexed fields; they are owned by the table, not by the index
     */
    List<IFieldDescriptor> getFieldDescriptors();
}
