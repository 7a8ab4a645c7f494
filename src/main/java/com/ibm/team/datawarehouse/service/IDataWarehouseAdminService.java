package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

/**
 * The Data Warehouse administrator service interface.
 */
public interface IDataWarehouseAdminService extends ITransactionRunner {

    /**
     * updateAllSnapshotData triggers the update of data for all of the data
     * warehouse snapshots.
     * 
     * @throws TeamRepositoryException
     */
    void updateAllSnapshotData() throws TeamRepositoryException;

    /**
     * updateSnapshotData triggers the update of the data for a specific data
     * warehouse snapshot.
     * 
     * @param name
     *            the name of the data snapshot as defined in the snapshot
     *            initialization implementation
     * @throws TeamRepositoryException
     */
    void updateSnapshotData(String name) throws TeamRepositoryException;

    /**
     * exportAllSnapshotData copies the data from the data warehouse snapshots
     * out to a file so it can be imported into another instance.
     * 
     * @param fileName
     *            The name of the file to save the data in.
     * @param limit
     *            The maximum number of entries for each snapshot to dump.
     * @throws TeamRepositoryException
     */
    void exportAllSnapshotData(String fileName, long limit) throws TeamRepositoryException;

    /**
     * exportSnapshotData copies the data from one data warehouse snapshot out
     * to a file so it can be imported into another instance.
     * 
     * @param snapshotName
     *            The name of the snapshot whose data has to be copied.
     * @param fileName
     *            The name of the file to save the snapshot data in.
     * @param limit
     *            The maximum number of entries for each snapshot to dump.
     * @throws TeamRepositoryException
     */
    void exportSnapshotData(String snapshotName, String fileName, long limit) throws TeamRepositoryException;

    /**
     * exportAllSnapshotDataToStream copies the data from the data warehouse
     * snapshots out to a stream so it can be imported into another instance.
     * 
     * @param outputStream
     *            The stream to save the data in.
     * @param limit
     *            The maximum number of entries for each snapshot to dump.
     * @throws TeamRepositoryException
     */
    void exportAllSnapshotDataToStream(OutputStream outputStream, long limit) throws TeamRepositoryException;

    /**
     * exportSnapshotDataToStream copies the data from one data warehouse
     * snapshot out to a stream so it can be imported into another instance.
     * 
     * @param snapshotName
     *            The name of the snapshot whose data has to be copied.
     * @param outputStream
     *            The stream to save the data in.
     * @param limit
     *            The maximum number of entries for each snapshot to dump.
     * @throws TeamRepositoryException
     */
    void exportSnapshotDataToStream(String snapshotName, OutputStream outputStream, long limit)
            throws TeamRepositoryException;

    /**
     * importSnapshotData copies the data from one or more data warehouse
     * snapshots in from a file.
     * 
     * @param fileName
     *            The name of the file containing the snapshot data to import.
     * @param limit
     *            The maximum number of entries for each snapshot to import.
     * @throws TeamRepositoryException
     */
    void importSnapshotData(String fileName, long limit) throws TeamRepositoryException;

    /**
     * importSnapshotDataFromStream copies the data from one or more data
     * warehouse snapshots in from a stream.
     * 
     * @param inputStream
     *            The stream containing the snapshot data to import.
     * @param limit
     *            The maximum number of entries for each snapshot to import.
     * @throws TeamRepositoryException
     */
    void importSnapshotDataFromStream(InputStream inputStream, long limit) throws TeamRepositoryException;

    /**
     * createAllSnapshotSchemas creates the tables for all of the snapshots.
     * !!WARNING!! This will delete any existing data in the snapshot tables.
     * 
     * @throws TeamRepositoryException
     */
    void createAllSnapshotSchemas() throws TeamRepositoryException;

    /**
     * createSnapshotSchema creates the table for a specific snapshot using the
     * current column definitions. !!WARNING!! This will delete any existing
     * data in the snapshot tables.
     * 
     * @param snapshotName
     *            The name of the snapshot whose schema has be created
     * @throws TeamRepositoryException
     */
    void createSnapshotSchema(String snapshotName) throws TeamRepositoryException;

    /**
     * Get the given timestamp represented as a literal string appropriate for
     * inserting into an SQL statement for the repository's particular RDBMS.
     */
    String getTimestampLiteral(Timestamp ts);

    /**
     * Get the appropriate keyword for defining a 64-bit column (typically used
     * for a sequence number) for the repository's particular RDBMS.
     */
    String getBigIntKeyword();

    /**
     * Get the appropriate system function for getting the length of a piece of
     * string data.
     */
    String getLengthKeyword();

    /**
     * Whether the repository's database stores timestamp columns as longs.
     */
    boolean storesLongsForTimestamps();

    /**
     * Collect statistics for a snapshot
     * 
     * @param name
     * @throws TeamRepositoryException
     */
    void collectStatistics(String name) throws TeamRepositoryException;

    /**
     * Return the hour-of-day for the snapshot.
     */
    int getSnapshotHour();
}
