package com.ibm.team.datawarehouse.service.internal.common;

import com.ibm.team.datawarehouse.service.etl.AbstractRemoteServerRenameService;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service which updates the public URIs stored in the common dataset when the server is renamed.
 * 
 */
public class CommonRemoteServerRenameService extends AbstractRemoteServerRenameService {
	
	private static String XDC_CONFIGURATION_PROPERTY_ID = "com.ibm.team.jfs.xdc"; //$NON-NLS-1$
	private static String RESOURCE_CATEGORY = "JazzFoundationServices"; //$NON-NLS-1$

	@Override
	protected boolean updatePublicURI(IContext context, String oldPublicURI, String newPublicURI) 
			throws TeamRepositoryException {
		Log logger = LogFactory.getLog(getClass());
		boolean successful = true;
		boolean allSuccessful = true;
		// Each resource group is renamed on its own. successful is reset for every group, so an
		// earlier group's failure does not stop later groups, and the result is false if any
		// group failed. With no resource groups, true is returned.
		for (String resourceGroupId : context.getResourceGroups(XDC_CONFIGURATION_PROPERTY_ID).keySet()) {
			try {
				successful = true;
				// The RESOURCE table is renamed only on a Jazz Team Server or standalone server.
				// The other tables are renamed on every server.
				if (getServerDescriptionService().isThisJazzTeamServer() || getServerDescriptionService().isThisStandalone()) {
					successful = DataWarehouseFunctions.renamePublicURI(context, oldPublicURI, newPublicURI, context.getODSSchemaName(), "RESOURCE", "RESOURCE_ID",  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						"URL", "EXTERNAL_ID", "SOURCE_ID", resourceGroupId, logger); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				// Each table is renamed only if all earlier tables succeeded, so a failure leaves
				// the later tables still holding the old URI.
				if (successful) successful = DataWarehouseFunctions.renamePublicURI(context, oldPublicURI, newPublicURI, context.getODSSchemaName(), "PROJECT", "PROJECT_ID",  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						"URL", "EXTERNAL_ID", "SOURCE_ID", resourceGroupId, logger); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (successful) successful = DataWarehouseFunctions.renamePublicURI(context, oldPublicURI, newPublicURI, context.getODSSchemaName(), "TIMELINE", "TIMELINE_ID",  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						"URL", "EXTERNAL_ID", "SOURCE_ID", resourceGroupId, logger);	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (successful) successful = DataWarehouseFunctions.renamePublicURI(context, oldPublicURI, newPublicURI, context.getODSSchemaName(), "ITERATION", "ITERATION_ID",  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						"URL", "EXTERNAL_ID", "SOURCE_ID", resourceGroupId, logger);	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				allSuccessful &= successful;
			} catch (Exception e) {
				successful = false;
				// Any exception, including a runtime one, ends the loop, so the remaining groups
				// are not renamed.
				throw new TeamRepositoryException(e);
			}
		}
		return allSuccessful;
	}
	
	protected String[] getXDCIds() {
		return new String[]{XDC_CONFIGURATION_PROPERTY_ID};
	}
	
	protected String[] getResourceCategories() {
		return new String[]{RESOURCE_CATEGORY};
	}
	
	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}
}
