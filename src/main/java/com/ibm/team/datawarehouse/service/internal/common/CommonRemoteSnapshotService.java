/*
 * Loads common data into the warehouse separately for each resource group under one XDC id, and
 * repairs stored URLs on request. updateSnapshot runs a chain of etlbuild steps for each group:
 * contributors, project and team areas, timelines and iterations, read access and, if enabled,
 * roles and membership. Each step runs only if the one before it succeeded, and each reads changes
 * newer than that group's modified-since watermark. A one-time reload of timeline and iteration
 * data from the beginning runs first when the group's stored migration version is below the
 * current one. A finally block saves the watermark, logs the result and sends a failure
 * notification for each group.
 */
package com.ibm.team.datawarehouse.service.internal.common;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.common.ICommonRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.etl.AbstractRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.datawarehouse.service.etl.util.EtlLoggingUtil;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.Contributor;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.Iteration;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.IterationParent;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.ProjectArea;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.ProjectAreaMember;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.ProjectAreaRole;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.ProjectAreaRoleMember;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.ReadAccess;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.TeamArea;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.TeamAreaMember;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.TeamAreaParent;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.TeamAreaRole;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.TeamAreaRoleMember;
import com.ibm.team.datawarehouse.service.internal.common.etlbuild.Timeline;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service which implements the common CALM data warehouse migration and ensures the data is updated.
 * 
 */
public class CommonRemoteSnapshotService extends AbstractRemoteSnapshotService implements ICommonRemoteSnapshotService {
	
	/**
	 * This id selects the data services connection and the resource group map in every method, and
	 * getXDCIds returns it as well.
	 */
	private static String XDC_CONFIGURATION_PROPERTY_ID = "com.ibm.team.jfs.xdc"; //$NON-NLS-1$
	private static String RESOURCE_CATEGORY = "JazzFoundationServices"; //$NON-NLS-1$
	/**
	 * A group whose stored migration version is lower than this has its timeline, iteration and
	 * iteration-parent data reloaded from BEGINNING_OF_TIME once; after that, this version is
	 * stored for the group.
	 */
	private static int CURRENT_MIGRATION_VERSION = 2;
	
	/**
	 * Both property names are read with the prefix "COMMON_REMOTE_SNAPSHOT.". Their defaults
	 * differ: read access data loads unless this is set to true.
	 */
	private static String IGNORE_READ_ACCESS_DATA_PROPERTY = "remoteSnapshot.ignoreReadAccessData";	
	/**
	 * Roles and membership data is skipped unless this property is set to false, because an unset
	 * value is treated as true.
	 */
	private static String IGNORE_ROLES_AND_MEMBERSHIP_DATA_PROPERTY = "remoteSnapshot.ignoreRolesAndMembershipData";
	
	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.etl.AbstractRemoteSnapshotService#updateSnapshot(IContext)
	 */
	@Override
	protected boolean updateSnapshot(IContext context) throws TeamRepositoryException {
		Log logger = LogFactory.getLog(getClass());
		EtlLoggingUtil.logEtlJobStarted(logger, getDisplayName());
		
		Connection rds = null;
		boolean successful = true;
		
		// One data services connection is opened before the loop and shared by every step for
		// every resource group.
		rds = context.getDataServicesConnection(XDC_CONFIGURATION_PROPERTY_ID);
		
		Timestamp modifiedSinceStartTime = null;
		String modifiedSince = null;
		
		// successful is set back to true for each group, so the value returned is only the result
		// of the last group processed. With no resource groups the method returns true.
		for (String resourceGroupId : context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).keySet()) {
			
			// The start time is taken before any step runs. The finally block passes it to
			// setModifiedSince together with the success flag, and a completed migration stores it
			// as well.
			modifiedSinceStartTime = new Timestamp(new Date().getTime());			
			try {
				context.checkSchemaVersion();
				successful = true;
				try {
					// If the watermark cannot be read, returning from inside the try still runs
					// the finally block with successful false. That block records the state, logs
					// and notifies, and the remaining groups are not processed.
					modifiedSince = DataWarehouseFunctions.getModifiedSince(context.getDataWarehouseConnection(), context.getConfigSchemaName(), resourceGroupId, context.getDelta());
				} catch (TeamRepositoryException e) {
					logger.error("Unable to retrieve modified since", e); //$NON-NLS-1$
					successful = false;
					return false;
				}				
				
				int lastMigrationVersion = DataWarehouseFunctions.getLastMigrationVersion(context.getDataWarehouseConnection(), context.getConfigSchemaName(), resourceGroupId);
				// The migration runs only for a group that already has a watermark. A group still
				// at BEGINNING_OF_TIME gets all data in the regular steps below, and its version
				// is stored at the end instead. Example: version 1 and a past timestamp run the
				// three reloads here, but version 0 with BEGINNING_OF_TIME skips them.
				if (lastMigrationVersion < CURRENT_MIGRATION_VERSION && !modifiedSince.equals(DataWarehouseFunctions.BEGINNING_OF_TIME)) {					
					successful = new Timeline().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
							context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
							resourceGroupId, DataWarehouseFunctions.BEGINNING_OF_TIME, logger, context.getDbVendor(), getInternalDataWarehouseService());
					if (successful) successful = new Iteration().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
							context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
							resourceGroupId, DataWarehouseFunctions.BEGINNING_OF_TIME, logger, context.getDbVendor(), getInternalDataWarehouseService());
					if (successful) successful = new IterationParent().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
							context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
							resourceGroupId, DataWarehouseFunctions.BEGINNING_OF_TIME, logger, context.getDbVendor(), getInternalDataWarehouseService());

					// Setting the local version to current stops the check near the end of the try
					// from storing the version a second time.
					if (successful) {
						DataWarehouseFunctions.setLastMigrationVersion(context.getDataWarehouseConnection(), context.getConfigSchemaName(), CURRENT_MIGRATION_VERSION, modifiedSinceStartTime, resourceGroupId);
						lastMigrationVersion = CURRENT_MIGRATION_VERSION;
					}
				}
				
				// Contributors are loaded only when this server is a Jazz Team Server or
				// standalone. When that step is skipped, successful stays true and the chain goes
				// on.
				if (successful && (getServerDescriptionService().isThisJazzTeamServer() || getServerDescriptionService().isThisStandalone())) {
					successful = new Contributor().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
							context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
							resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
				}
				// These steps run in a fixed order, and a false result from any step skips all
				// later steps for this group.
				if (successful) successful = new ProjectArea().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
						context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
						resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
				if (successful) successful = new TeamArea().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
						context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
						resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
				if (successful) successful = new TeamAreaParent().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
						context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
						resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
				
				// The incremental timeline and iteration steps run even when the migration above
				// has just reloaded the same tables from the beginning.
				if (successful) successful = new Timeline().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
						context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
						resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService()); 
				if (successful) successful = new Iteration().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
						context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
						resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService()); 
				if (successful) successful = new IterationParent().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
						context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
						resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
				
				if (successful) {
					Boolean ignoreReadAccessData = getBooleanConfigProperty("COMMON_REMOTE_SNAPSHOT." + IGNORE_READ_ACCESS_DATA_PROPERTY);
					// An unset property counts as false, so read access data is loaded by default.
					if (ignoreReadAccessData == null) {
						ignoreReadAccessData = false;
					}
					if (!ignoreReadAccessData.booleanValue()) {
						successful = new ReadAccess().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
								context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
								resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
					}
				}
				
				if (successful) {
					Boolean ignoreRolesAndMembershipData = getBooleanConfigProperty("COMMON_REMOTE_SNAPSHOT." + IGNORE_ROLES_AND_MEMBERSHIP_DATA_PROPERTY);
					// An unset property counts as true, so roles and membership are loaded only
					// when the property is explicitly false.
					if (ignoreRolesAndMembershipData == null) {
						ignoreRolesAndMembershipData = true;
					}
					if (!ignoreRolesAndMembershipData.booleanValue()) {
						// successful is always true when this call is made, so the helper starts
						// its chain.
						successful = loadRolesAndMembershipData(context, logger, rds, successful, modifiedSince, resourceGroupId);
					}
				}
				
				// This stores the version for groups the migration block skipped, such as a first
				// load from BEGINNING_OF_TIME. The current time is used as the stored timestamp.
				if (successful && lastMigrationVersion < CURRENT_MIGRATION_VERSION) {
					DataWarehouseFunctions.setLastMigrationVersion(context.getDataWarehouseConnection(), context.getConfigSchemaName(), CURRENT_MIGRATION_VERSION, new Timestamp(new Date().getTime()), resourceGroupId);
				}				
			} catch (Exception e) {
				// Any exception, including a TeamRepositoryException from a step, is wrapped and
				// thrown. Setting successful to false first makes the finally block record a
				// failure, and the throw ends the loop for all later groups.
				successful = false;				
				throw new TeamRepositoryException(e);
			} finally {
				// This runs for every group whatever the outcome, including the early return and a
				// thrown exception.
				DataWarehouseFunctions.setModifiedSince(context.getDataWarehouseConnection(), context.getConfigSchemaName(), successful, modifiedSinceStartTime, resourceGroupId);
				EtlLoggingUtil.logEtlJobFinished(logger, getDisplayName(), successful);
				if (!successful) {
					getInternalDataWarehouseService().sendSnapshotFailureNotification(resourceGroupId);
				}
			}
		}
		
		// Only the last group's result is returned, because successful is overwritten for each
		// group.
		return successful;
	}

	/**
	 * Loads the project and team area membership and role data, stopping at the first failing step.
	 */
	private boolean loadRolesAndMembershipData(IContext context, Log logger, Connection rds, boolean successful,
			String modifiedSince, String resourceGroupId) throws TeamRepositoryException {
		// Steps run in the order members, then roles, then role members, with project areas before
		// team areas in each pair. A false result from any step skips the ones after it, and the
		// incoming flag is the starting value.
		if (successful) successful = new ProjectAreaMember().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
				context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
				resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
		if (successful) successful = new TeamAreaMember().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
			context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
			resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
		if (successful) successful = new ProjectAreaRole().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
			context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
			resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
		if (successful) successful = new TeamAreaRole().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
			context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
			resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
		if (successful) successful = new ProjectAreaRoleMember().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
			context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
			resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
		if (successful) successful = new TeamAreaRoleMember().execute(context.getDataWarehouseConnection(), rds, context.getODSSchemaName(), 
			context.getCALMSchemaName(), context.getDWSchemaName(), context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).get(resourceGroupId), 
			resourceGroupId, modifiedSince, logger, context.getDbVendor(), getInternalDataWarehouseService());
		return successful;
	}
	
	/**
	 * Repairs the URL columns of the RESOURCE, PROJECT, TIMELINE and ITERATION tables in the ODS
	 * schema for each resource group. RESOURCE is included only on a Jazz Team Server or a
	 * standalone server. Within a group, processing stops at the first false result. successful is
	 * reset for each group, so only the last group's result is returned; any exception is wrapped
	 * and thrown at once.
	 */
	@Override
	protected boolean fixupSnapshot(IContext context) throws TeamRepositoryException {
		Log logger = LogFactory.getLog(getClass());
		boolean successful = true;
		for (String resourceGroupId : context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).keySet()) {
			try {
				successful = true;
				if (getServerDescriptionService().isThisJazzTeamServer() || getServerDescriptionService().isThisStandalone()) {
					successful = DataWarehouseFunctions.fixupURLs(context.getDataWarehouseConnection(), context.getODSSchemaName(), "RESOURCE", "RESOURCE_ID",  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						"URL", "EXTERNAL_ID", "SOURCE_ID", resourceGroupId, logger, context.getDbVendor()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				if (successful) successful = DataWarehouseFunctions.fixupURLs(context.getDataWarehouseConnection(), context.getODSSchemaName(), "PROJECT", "PROJECT_ID",  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						"URL", "EXTERNAL_ID", "SOURCE_ID", resourceGroupId, logger, context.getDbVendor()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (successful) successful = DataWarehouseFunctions.fixupURLs(context.getDataWarehouseConnection(), context.getODSSchemaName(), "TIMELINE", "TIMELINE_ID",  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						"URL", "EXTERNAL_ID", "SOURCE_ID", resourceGroupId, logger, context.getDbVendor()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (successful) successful = DataWarehouseFunctions.fixupURLs(context.getDataWarehouseConnection(), context.getODSSchemaName(), "ITERATION", "ITERATION_ID",  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						"URL", "EXTERNAL_ID", "SOURCE_ID", resourceGroupId, logger, context.getDbVendor()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} catch (Exception e) {
				successful = false;
				throw new TeamRepositoryException(e);
			}
		}
		
		return successful;
	}
	
	@Override
	public IRemoteSnapshotService.Precedence getPrecedence() {
		// Highest precedence is returned for every instance of this service, without any
		// condition.
		return IRemoteSnapshotService.Precedence.highest;
	}
	
	/**
	 * This single id is the same one the snapshot and fixup loops use to list resource groups.
	 */
	protected String[] getXDCIds() {
		return new String[]{XDC_CONFIGURATION_PROPERTY_ID};
	}
	
	/**
	 * One resource category is returned, taken from the class constant.
	 */
	protected String[] getResourceCategories() {
		return new String[]{RESOURCE_CATEGORY};
	}
	
	/**
	 * The service is looked up again on every call, and updateSnapshot and fixupSnapshot each call
	 * this twice per group when checking the server type.
	 */
	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}
	
	/**
	 * The service is fetched again for each step's execute call and for the failure notification.
	 */
	private IInternalDataWarehouseService getInternalDataWarehouseService() {
		return getService(IInternalDataWarehouseService.class);
	}
}
