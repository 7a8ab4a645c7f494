/*
 * Upgrades the remote data warehouse schemas as a local repository command, refusing to act while
 * the server is running.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IRemoteDatabaseService;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

public class UpgradeDataWarehouseCommand extends LocalRepositoryCommand {

	private static final int RC_FAILED_TO_UPGRADE_DW = 1;

	@Override
	protected int execute() throws Exception {
		IRemoteDatabaseService remoteDatabaseService = getService(IRemoteDatabaseService.class);

		// When the server is running nothing is upgraded: an info message is logged and 1 is
		// returned; otherwise 0 follows the upgrade.
		if (isServerRunningForLocalRepotoolsCommand()) {

    		getLog().logInfo(Messages.getString("UpgradeDataWarehouseCommand_1")); //$NON-NLS-1$

    		return RC_FAILED_TO_UPGRADE_DW;
		}

		remoteDatabaseService.upgradeRemoteSchemas();

		getLog().logInfo(Messages.getString("UpgradeDataWarehouseCommand_0")); //$NON-NLS-1$

		return 0;
	}
}
