package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

/**
 * Repotools command that runs fixupURLs on the data warehouse service. It only does so when the
 * repository server is not running; otherwise it logs a message and returns 1, and a successful
 * run returns 0.
 */
public class FixupDataWarehouseCommand extends LocalRepositoryCommand {

	private static final int RC_FAILED_TO_FIXUP_URLS = 1;

	@Override
	protected int execute() throws Exception {
		IInternalDataWarehouseService dwService = getService(IInternalDataWarehouseService.class);
			
		// This check happens before any change, so nothing is touched while the server is up.
		if (isServerRunningForLocalRepotoolsCommand()) {
			getLog().logInfo(Messages.getString("FixupDataWarehouseCommand_1")); //$NON-NLS-1$
			
			return RC_FAILED_TO_FIXUP_URLS;
		} else {
			dwService.fixupURLs();
		}
		
		getLog().logInfo(Messages.getString("FixupDataWarehouseCommand_0")); //$NON-NLS-1$
		
		return 0;
	}
}
