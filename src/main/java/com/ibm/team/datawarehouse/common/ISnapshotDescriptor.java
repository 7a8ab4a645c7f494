package com.ibm.team.datawarehouse.common;

import java.util.List;

/**
 * A snapshot (schema) and the tables it contains.
 */
public interface ISnapshotDescriptor {

    String getName();

    void setName(String name);

    String getDbName();

    void setDbName(String dbName);

    void setQualifiedDbName(String qualifiedDbName);

    boolean isVirtual();

    void setVirtual(boolean virtual);

    /**
     * @return the version of the snapshot, <code>null</code> when unset
     */
    String getVersion();

    void setVersion(String version);

    /**
     * @return the live, ordered list of the tables this snapshot contains
     */
    List<ITableDescriptor> getTableDescriptors();

    /**
     * @param name the logical name of a table
     * @return the contained table of that name, or <code>null</code> if there is none
     */
    ITableDescriptor getTableDescriptor(String name);
}
