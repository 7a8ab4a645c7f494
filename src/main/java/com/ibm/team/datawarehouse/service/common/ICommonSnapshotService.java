package com.ibm.team.datawarehouse.service.common;

import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Definitions for common information snapshots
 */
public interface ICommonSnapshotService extends ISnapshotService {

	/**
	 * Name of the snapshot that is implemented by this snapshot service
	 */
	String SNAPSHOT_NAME = "COMMON_SNAPSHOT"; //$NON-NLS-1$

	
	/**
	 * Time Dimension
	 */
	String TIME_DIMENSION = "TIME"; //$NON-NLS-1$
	
	String TIMESTAMP_COLUMN = "TIMESTAMP"; //$NON-NLS-1$
	
	String DAY_COLUMN = "DAY"; //$NON-NLS-1$
	
	String MONTH_COLUMN = "MONTH"; //$NON-NLS-1$
	
	String WEEK_COLUMN = "WEEK"; //$NON-NLS-1$
	
	String YEAR_COLUMN = "YEAR"; //$NON-NLS-1$

	
	/**
	 * Contributor Dimension
	 */
	String CONTRIBUTOR_DIMENSION = "CONTRIBUTOR"; //$NON-NLS-1$
	
	/**
	 * Live Contributor Dimension
	 */
	String LIVE_CONTRIBUTOR_DIMENSION = "LIVE_CONTRIBUTOR"; //$NON-NLS-1$
	
	String CONTRIBUTOR_ITEMID_COLUMN = "CONTRIBUTOR_ITEMID"; //$NON-NLS-1$

	String CONTRIBUTOR_USERID_COLUMN = "CONTRIBUTOR_USERID"; //$NON-NLS-1$

	String CONTRIBUTOR_NAME_COLUMN = "CONTRIBUTOR_NAME"; //$NON-NLS-1$

	/**
	 * Every dimension here has its own archived column, each prefixed with the dimension name.
	 */
	String CONTRIBUTOR_ARCHIVED_COLUMN = "CONTRIBUTOR_ARCHIVED"; //$NON-NLS-1$
	
	/**
	 * Project Area Dimension
	 */ 
	String PROJECT_AREA_DIMENSION = "PROJECT_AREA"; //$NON-NLS-1$
	
	String PROJECT_AREA_ITEMID_COLUMN = "PROJECT_AREA_ITEMID"; //$NON-NLS-1$

	String PROJECT_AREA_NAME_COLUMN = "PROJECT_AREA_NAME"; //$NON-NLS-1$

	String PROJECT_AREA_ARCHIVED_COLUMN = "PROJECT_AREA_ARCHIVED"; //$NON-NLS-1$

	/**
	 * Team Area Dimension
	 */
	String TEAM_AREA_DIMENSION = "TEAM_AREA"; //$NON-NLS-1$
	
	String TEAM_AREA_ITEMID_COLUMN = "TEAM_AREA_ITEMID"; //$NON-NLS-1$

	String TEAM_AREA_NAME_COLUMN = "TEAM_AREA_NAME"; //$NON-NLS-1$

	String TEAM_AREA_ARCHIVED_COLUMN = "TEAM_AREA_ARCHIVED"; //$NON-NLS-1$

	/**
	 * Development Line Dimension
	 */
	String DEV_LINE_DIMENSION = "DEV_LINE"; //$NON-NLS-1$
	
	String DEV_LINE_ITEMID_COLUMN = "DEV_LINE_ITEMID"; //$NON-NLS-1$

	String DEV_LINE_NAME_COLUMN = "DEV_LINE_NAME"; //$NON-NLS-1$

	String DEV_LINE_ARCHIVED_COLUMN = "DEV_LINE_ARCHIVED"; //$NON-NLS-1$

	/**
	 * Iteration Dimension and Fact
	 */
	String ITERATION_FACT = "ITERATION"; //$NON-NLS-1$

	/**
	 * The iteration dimension is SMPL_ITER, and only the fact uses the name ITERATION.
	 */
	String ITERATION_DIMENSION = "SMPL_ITER"; //$NON-NLS-1$
	
	String ITERATION_ITEMID_COLUMN = "ITERATION_ITEMID"; //$NON-NLS-1$

	String ITERATION_ID_COLUMN = "ITERATION_ID"; //$NON-NLS-1$
	
	String ITERATION_NAME_COLUMN = "ITERATION_NAME"; //$NON-NLS-1$

	String ITERATION_ARCHIVED_COLUMN = "ITERATION_ARCHIVED"; //$NON-NLS-1$

	/**
	 * This value is PROJECT_AREA_ID, without the ITERATION_ prefix that the other iteration column
	 * values carry.
	 */
	String ITERATION_PROJECT_AREA_ID_COLUMN = "PROJECT_AREA_ID"; //$NON-NLS-1$

	String ITERATION_STARTDATE_COLUMN = "STARTDATE"; //$NON-NLS-1$

	String ITERATION_ENDDATE_COLUMN = "ENDDATE"; //$NON-NLS-1$
  
	/**
	 * Snapshot Table and Fact
	 */
	String SNAPSHOT_FACT = "SNAPSHOT"; //$NON-NLS-1$

	String SNAPSHOT_NAME_COLUMN = "SNAPSHOT_NAME"; //$NON-NLS-1$

	/**
	 * Table statistics Fact
	 */
	String TABLE_FACT = "TABLE"; //$NON-NLS-1$

	String SNAPSHOT_ID_COLUMN = "SNAPSHOT_ID"; //$NON-NLS-1$

	String TABLE_NAME_COLUMN = "TABLE_NAME"; //$NON-NLS-1$

	String TOTAL_SIZE_COLUMN = "TOTAL_SIZE"; //$NON-NLS-1$

	String ROW_COUNT_COLUMN = "ROW_COUNT"; //$NON-NLS-1$
	
	/**
	 * Links fact
	 */
	String LIVE_LINKS_FACT = "LINKS"; //$NON-NLS-1$

	/**
	 * The constant is LIVE_LINKS_FACT, but the fact name is LINKS, without a LIVE prefix.
	 */
	String LINK_TYPE_COLUMN = "LINK_TYPE"; //$NON-NLS-1$
	
	/**
	 * Each link names its source and its target both by item id and by URI.
	 */
	String SOURCE_ITEMID_COLUMN = "SOURCE_ITEMID"; //$NON-NLS-1$
	
	String SOURCE_URI_COLUMN = "SOURCE_URI"; //$NON-NLS-1$
	
	String TARGET_ITEMID_COLUMN = "TARGET_ITEMID"; //$NON-NLS-1$
	
	String TARGET_URI_COLUMN = "TARGET_URI"; //$NON-NLS-1$
	
	/**
	 * add a one time record to a table in the common table schema
	 *  
	 * @param timestamp
	 * @throws TeamRepositoryException
	 */
	void createOneTimeRecord(long timestamp) throws TeamRepositoryException;

	/**
	 * update the statistics of a table
	 * 
	 * @param tableName
	 * @param rowCount
	 * @throws TeamRepositoryException
	 */
	void updateStatistics(String tableName, long rowCount) throws TeamRepositoryException;

}
