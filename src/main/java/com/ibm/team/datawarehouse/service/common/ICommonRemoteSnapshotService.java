package com.ibm.team.datawarehouse.service.common;

import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;

/**
 * definitions for the remote snapshot of common attributes
 */
public interface ICommonRemoteSnapshotService extends IRemoteSnapshotService {

	/**
	 * Name of the snapshot that is implemented by remote snapshot service 
	 */
	String SNAPSHOT_NAME = "COMMON_REMOTE_SNAPSHOT"; //$NON-NLS-1$
	
	/**
	 * Date table definitions
	 */
	String DATE_TABLE = "D_DATE"; //$NON-NLS-1$
	
	/**
	 * DATE_ID is the key that the START_DATE and END_DATE columns of ITERATION and TIMELINE refer
	 * to.
	 */
	String DATE_DATE_ID_COLUMN = "DATE_ID"; //$NON-NLS-1$
	
	String DATE_PERIOD_START_DATE_COLUMN = "PERIOD_START_DATE"; //$NON-NLS-1$
	
	/**
	 * Resource table definitions.
	 */
	String RESOURCE_TABLE = "RESOURCE"; //$NON-NLS-1$
	
	/**
	 * RESOURCE_KEY and RESOURCE_ID are separate columns, and the member lookup tables join on
	 * RESOURCE_ID, not on the key.
	 */
	String RESOURCE_KEY_COLUMN= "RESOURCE_KEY"; //$NON-NLS-1$
	
	String RESOURCE_ID_COLUMN = "RESOURCE_ID"; //$NON-NLS-1$
	
	/**
	 * EXTERNAL_KEY2, NAME and ISSOFTDELETED are also the column names in several of the tables
	 * below, so SQL that joins these tables must qualify them with the table name.
	 */
	String RESOURCE_EXTERNAL_KEY2_COLUMN = "EXTERNAL_KEY2"; //$NON-NLS-1$

	String RESOURCE_NAME_COLUMN = "NAME"; //$NON-NLS-1$
	
	String RESOURCE_FULL_NAME_COLUMN = "FULL_NAME"; //$NON-NLS-1$
	
	String RESOURCE_ISSOFTDELETED_COLUMN = "ISSOFTDELETED"; //$NON-NLS-1$ -- 0 = not deleted, 1 = deleted;
	
	/**
	 * Project Area Table definitions
	 */
	String PROJECT_TABLE = "PROJECT";  //$NON-NLS-1$
	
	String PROJECT_KEY_COLUMN = "PROJECT_KEY"; //$NON-NLS-1$
	
	String PROJECT_ID_COLUMN = "PROJECT_ID";  //$NON-NLS-1$
	
	String PROJECT_EXTERNAL_KEY2_COLUMN = "EXTERNAL_KEY2";  //$NON-NLS-1$
	
	String PROJECT_NAME_COLUMN = "NAME"; //$NON-NLS-1$
	
	String PROJECT_ISSOFTDELETED_COLUMN = "ISSOFTDELETED"; //$NON-NLS-1$
	
	String PROJECT_CLASS_ID_COLUMN = "PROJECT_CLASS_ID"; //$NON-NLS-1$
		
	/**
	 * SOURCE_ID is declared only for PROJECT; no other table here has this column.
	 */
	String PROJECT_SOURCE_ID_COLUMN = "SOURCE_ID"; //$NON-NLS-1$ TODO: separate from Common ? 
	
	/**
	 * Team Area Table definitions
	 */
	String TEAM_TABLE = "TEAM";  //$NON-NLS-1$
	
	String TEAM_KEY_COLUMN = "TEAM_KEY"; //$NON-NLS-1$

	String TEAM_ID_COLUMN = "TEAM_ID";  //$NON-NLS-1$
	
	String TEAM_EXTERNAL_KEY2_COLUMN = "EXTERNAL_KEY2";  //$NON-NLS-1$ 
	
	String TEAM_NAME_COLUMN = "NAME"; //$NON-NLS-1$

	String TEAM_ISSOFTDELETED_COLUMN = "ISSOFTDELETED"; //$NON-NLS-1$
	
	/**
	 * Iteration Table definitions
	 */
	String ITERATION_TABLE = "ITERATION";  //$NON-NLS-1$
	
	String ITERATION_KEY_COLUMN = "ITERATION_KEY"; //$NON-NLS-1$

	String ITERATION_ID_COLUMN = "ITERATION_ID";  //$NON-NLS-1$
	
	String ITERATION_EXTERNAL_KEY2_COLUMN = "EXTERNAL_KEY2";  //$NON-NLS-1$
	
	String ITERATION_EXTERNAL_ID_COLUMN = "EXTERNAL_ID";  //$NON-NLS-1$

	String ITERATION_NAME_COLUMN = "NAME"; //$NON-NLS-1$
	
	String ITERATION_ISSOFTDELETED_COLUMN = "ISSOFTDELETED";  //$NON-NLS-1$ 
	
	String ITERATION_PROJECT_ID_COLUMN = "PROJECT_ID";  //$NON-NLS-1$ 
	
	String ITERATION_TIMELINE_ID_COLUMN = "TIMELINE_ID"; //$NON-NLS-1 -- FK to TIMELINE.TIMELINE_ID
	
	String ITERATION_START_DATE_COLUMN = "START_DATE"; //$NON-NLS-1$ FK to D_DATE.DATE_ID
	
	String ITERATION_END_DATE_COLUMN = "END_DATE";  //$NON-NLS-1$ -- FK to D_DATE.DATE_ID
	
	/**
	 * Timeline table definitions
	 */
	String TIMELINE_TABLE = "TIMELINE";  //$NON-NLS-1$
	
	String TIMELINE_KEY_COLUMN = "TIMELINE_KEY";	
	
	String TIMELINE_ID_COLUMN = "TIMELINE_ID";  //$NON-NLS-1$
	
	String TIMELINE_EXTERNAL_KEY2_COLUMN = "EXTERNAL_KEY2";  //$NON-NLS-1$
	
	String TIMELINE_EXTERNAL_ID_COLUMN = "EXTERNAL_ID";  //$NON-NLS-1$

	String TIMELINE_NAME_COLUMN = "NAME"; //$NON-NLS-1$
	
	String TIMELINE_ISSOFTDELETED_COLUMN = "ISSOFTDELETED";  //$NON-NLS-1$ 
	
	String TIMELINE_PROJECT_ID_COLUMN = "PROJECT_ID";  //$NON-NLS-1$ 
	
	String TIMELINE_START_DATE_COLUMN = "START_DATE";  //$NON-NLS-1$ // --  FK to D_DATE.DATE_ID

	String TIMELINE_END_DATE_COLUMN = "END_DATE";  //$NON-NLS-1$ --  FK to D_DATE.DATE_ID
    
	/**
	 * Project area members table definitions
	 */
	String PROJECT_MEMBER_FACT = "PROJECT_MEMBER";  //$NON-NLS-1$
	
	/**
	 * The lookup table differs from the fact above only by the _LOOKUP suffix, so code must pick
	 * the right constant for the table it reads.
	 */
	String PROJECT_MEMBER_TABLE = "PROJECT_MEMBER_LOOKUP";  //$NON-NLS-1$
	
	String PROJECT_MEMBER_PROJECT_ID_COLUMN = "PROJECT_ID";  //$NON-NLS-1$ // --  FK to PROJECT.PROJECT_ID
	
	String PROJECT_MEMBER_RESOURCE_ID_COLUMN = "RESOURCE_ID";  //$NON-NLS-1$ // --  FK to RESOURCE.RESOURCE_ID
	
	/**
	 * Team area members table definitions
	 */	
	String TEAM_MEMBER_FACT = "TEAM_MEMBER";  //$NON-NLS-1$
	
	String TEAM_MEMBER_TABLE = "TEAM_MEMBER_LOOKUP";  //$NON-NLS-1$
	
	String TEAM_MEMBER_TEAM_ID_COLUMN = "TEAM_ID";  //$NON-NLS-1$ // -- FK to TEAM.TEAM_ID
	
	String TEAM_MEMBER_RESOURCE_ID_COLUMN = "RESOURCE_ID";  //$NON-NLS-1$ // -- FK to RESOURCE.RESOURCE_ID
		
	/**
	 * Project area roles table definitions
	 */	
	String PROJECT_ROLE_FACT = "PROJECT_ROLE";  //$NON-NLS-1$
	
	/**
	 * For roles the fact and the table share one name, unlike the member groups, where the table
	 * carries a _LOOKUP suffix.
	 */
	String PROJECT_ROLE_TABLE = "PROJECT_ROLE";  //$NON-NLS-1$
	
	/**
	 * Key and id are both PROJECT_ROLE_ID, so a change to one of these values must be made to the
	 * other.
	 */
	String PROJECT_ROLE_KEY_COLUMN = "PROJECT_ROLE_ID";  //$NON-NLS-1$ 
	
	String PROJECT_ROLE_ID_COLUMN = "PROJECT_ROLE_ID";  //$NON-NLS-1$ 
	
	String PROJECT_ROLE_NAME_COLUMN = "NAME";  //$NON-NLS-1$ 
	
	String PROJECT_ROLE_EXTERNAL_ID_COLUMN = "EXTERNAL_ID";  //$NON-NLS-1$ 
	
	String PROJECT_ROLE_PROJECT_ID_COLUMN = "PROJECT_ID";  //$NON-NLS-1$ // FK to PROJECT
	
	/**
	 * Team area roles table definitions
	 */	
	String TEAM_ROLE_FACT = "TEAM_ROLE";  //$NON-NLS-1$
	
	String TEAM_ROLE_TABLE = "TEAM_ROLE";  //$NON-NLS-1$
	
	/**
	 * As for project roles, key and id both name TEAM_ROLE_ID.
	 */
	String TEAM_ROLE_KEY_COLUMN = "TEAM_ROLE_ID";  //$NON-NLS-1$ 
	
	String TEAM_ROLE_ID_COLUMN = "TEAM_ROLE_ID";  //$NON-NLS-1$ 
	
	String TEAM_ROLE_NAME_COLUMN = "NAME";  //$NON-NLS-1$ 
	
	String TEAM_ROLE_EXTERNAL_ID_COLUMN = "EXTERNAL_ID";  //$NON-NLS-1$ 
	
	String TEAM_ROLE_TEAM_ID_COLUMN = "TEAM_ID";  //$NON-NLS-1$ // FK to TEAM

	/**
	 * Project area role members table definitions
	 */	
	String PROJECT_ROLE_MEMBER_FACT = "PROJECT_ROLE_MEMBER";  //$NON-NLS-1$
	
	String PROJECT_ROLE_MEMBER_TABLE = "PROJECT_ROLE_MEMBER_LOOKUP";  //$NON-NLS-1$
	
	/**
	 * This refers to PROJECT_ROLE_ID, which is also the project role key column.
	 */
	String PROJECT_ROLE_MEMBER_PROJECT_ROLE_ID_COLUMN = "PROJECT_ROLE_ID";  //$NON-NLS-1$ // -- FK to PROJECT_ROLE.PROJECT_ROLE_ID
	
	String PROJECT_ROLE_MEMBER_RESOURCE_ID_COLUMN = "RESOURCE_ID";  //$NON-NLS-1$ // -- FK to RESOURCE.RESOURCE_ID
		
	/**
	 * Team area role members table definitions
	 */	
	String TEAM_ROLE_MEMBER_FACT = "TEAM_ROLE_MEMBER";  //$NON-NLS-1$
	
	String TEAM_ROLE_MEMBER_TABLE = "TEAM_ROLE_MEMBER_LOOKUP";  //$NON-NLS-1$
	
	/**
	 * This refers to TEAM_ROLE_ID, which is also the team role key column.
	 */
	String TEAM_ROLE_MEMBER_TEAM_ROLE_ID_COLUMN = "TEAM_ROLE_ID";  //$NON-NLS-1$ // -- FK to TEAM_ROLE.TEAM_ROLE_ID
	
	String TEAM_ROLE_MEMBER_RESOURCE_ID_COLUMN = "RESOURCE_ID";  //$NON-NLS-1$ // -- FK to RESOURCE.RESOURCE_ID
		
}
