package com.ibm.team.datawarehouse.common.service;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The public service of the data warehouse: the snapshots it knows.
 */
public interface IDataWarehouseService {

    /**
     * @return the names of all snapshots
     */
    String[] fetchAllSnapshotNames() throws TeamRepositoryException;

    /**
     * @param snapshotName the name of a snapshot
     * @return the descriptor of that snapshot
     */
    ISnapshotDescriptor fetchSnapshotDescriptorByName(String snapshotName) throws TeamRepositoryException;
}
