package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IRemoteDatabaseService;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * Repotools command that writes data warehouse upgrade scripts into the outputFolder parameter. If
 * the server is running, it logs a message and returns 1 without generating anything. Otherwise it
 * parses additionalOptions and passes the options to
 * IRemoteDatabaseService.generateUpgradeScripts.
 */
public class GenerateDataWarehouseUpgradeScriptsCommand extends LocalRepositoryCommand {

	private static final int RC_FAILED_TO_GENERATE_UPGRADE_SCRIPTS = 1;

	private static final String NO_ADDITIONAL_OPTIONS = "<none>";

	@Override
	protected int execute() throws Exception {
		final String outputFolder = getParameter("outputFolder"); //$NON-NLS-1$
		final IRemoteDatabaseService rdbService = getService(IRemoteDatabaseService.class);
		
		if (isServerRunningForLocalRepotoolsCommand()) {
			getLog().logInfo(Messages.getString("GenerateDataWarehouseUpgradeScriptsCommand_1")); //$NON-NLS-1$
			
			return RC_FAILED_TO_GENERATE_UPGRADE_SCRIPTS;
		} else {
			String options = getParameter("additionalOptions");
			
			Map<String, String> generateOptions  = new HashMap<String, String>();
			
			// Unless the marker is given, the text is read as ";"-separated entries of the form
			// key or key:value. For example, "x:2;y:3;x:4" gives {x=4, y=3}, because a later
			// duplicate overwrites an earlier one.
			if (!NO_ADDITIONAL_OPTIONS.equals(options)) {
				String[] optionEntries = options.split(";");
				
				for(String optionEntry: optionEntries) {
					String[] optionKeyValue = optionEntry.split(":");
					
					String option = optionKeyValue[0];
					
					String value = null;
					
					// A key without exactly one ":" and one value, such as "flag" or "k:v:w", is
					// stored with a null value.
					if (optionKeyValue.length == 2) {
						value = optionKeyValue[1];
					}
					
					generateOptions.put(option, value);
				}							
			}
			
			rdbService.generateUpgradeScripts(outputFolder, generateOptions);
		}
		
		getLog().logInfo(Messages.getString("GenerateDataWarehouseUpgradeScriptsCommand_0")); //$NON-NLS-1$
		
		return 0;
	}
}
