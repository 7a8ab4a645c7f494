/*
 * Sets up authentication for the reporting data load in three stages. It posts a new
 * repository-only contributor "etl_user" in the JazzAdmins role with data collector licenses. It
 * then registers an OAuth consumer pre-authorized for that user and marks it trusted. Finally it
 * writes the consumer key, secret, auth type and provider into the server configuration for the
 * metadata service. A failure while creating the user is only logged, so the OAuth and
 * configuration stages still run, and their failures propagate as TeamRepositoryException.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IAdminRestService;
import com.ibm.team.repository.service.internal.ILicenseAdminRestService;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService;

public class DataWarehouseSetupRESTService extends AbstractService implements IDataWarehouseSetupRESTService
{

	@Override
	public void postSetupEtlAuthentication() throws TeamRepositoryException {
		try
		{
			IAdminRestService.ParmsPostContributor contributor = new IAdminRestService.ParmsPostContributor();
			
			contributor.repoOnly = true;
			contributor.name = Messages.getString("DataWarehouseSetupRESTService.0"); //$NON-NLS-1$
			contributor.userId = "etl_user"; //$NON-NLS-1$
			// The email address is set to the user id itself.
			contributor.emailAddress = contributor.userId;
			contributor.itemId = "new"; //$NON-NLS-1$
			
			JSONArray roles = new JSONArray();
			roles.add("JazzAdmins"); //$NON-NLS-1$
			contributor.jsonRoles = roles.toString();
			
			JSONArray datacollectorCals = new JSONArray();
			JSONArray jtsCal = new JSONArray();
			int count = 0;
			// License info is read three times, with a five-second pause after each read including
			// the last, so this loop takes at least fifteen seconds. Ids seen in any pass are
			// kept, and the contains checks keep them from being added twice across passes.
			while (count < 3)
			{
				count++;
				ILicensesInfo2 licensesInfo = getLicenseAdminService().getLicenseInfo();
				if (licensesInfo != null)
				{
					for (IContributorLicenseType licenseType : licensesInfo.getTypes())
					{
						// The exact id goes to its own list, while any other id containing
						// "datacollector" goes to the general list.
						if (licenseType.getId().equals("com.ibm.team.clm.datacollector")) //$NON-NLS-1$
						{
							if (! jtsCal.contains(licenseType.getId()))
								jtsCal.add(licenseType.getId());
						}
						else if (licenseType.getId().contains("datacollector")) //$NON-NLS-1$
						{
							if (! datacollectorCals.contains(licenseType.getId()))
								datacollectorCals.add(licenseType.getId());
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// Interruption restores the flag but does not end the loop, so later sleeps
					// throw at once and the remaining passes run without pausing.
					Thread.currentThread().interrupt();
				}
			}

			JSONArray cals;
			// The single exact id is chosen when fewer than three other data collector ids were
			// found. For example, two others plus the exact one assigns only the exact one, while
			// three others assigns those three. With no exact id the general list is used even if
			// it is empty.
			if (datacollectorCals.size() < 3 && jtsCal.size() == 1)
				cals = jtsCal;
			else
				cals = datacollectorCals;
			JSONObject licenseOperation = new JSONObject();
			// The license change adds the chosen ids, removes none and is sent as a JSON string.
			licenseOperation.put("add", cals); //$NON-NLS-1$
			licenseOperation.put("remove", new JSONArray()); //$NON-NLS-1$
			contributor.jsonLicenses = licenseOperation.toString();
			getAdminService().postContributor(contributor);
		}
		catch (Exception e)
		{
			// Any exception in user creation, including a runtime one, is logged and setup goes on
			// to the OAuth stage.
			getLog().warn(e);
		}
		
		IOAuthRestService.ParmsConsumerRegistration consumerReg = new IOAuthRestService.ParmsConsumerRegistration();
		IOAuthRestService oAuthService = getOAuthService();
		// The generated secret is kept in the registration so it can be stored as the password
		// setting below.
		consumerReg.consumerSecret = oAuthService.getGenerateNewSecret();
		consumerReg.secretType = "STRING"; //$NON-NLS-1$
		consumerReg.name = "Jazz Reporting"; //$NON-NLS-1$
		consumerReg.preAuthorizedUserId = "etl_user"; //$NON-NLS-1$
		
		IOAuthRestService.ParmsConsumerTrust trustconsumer = new IOAuthRestService.ParmsConsumerTrust();
		// The key returned by registration both marks the consumer trusted and becomes the stored
		// user id.
		trustconsumer.consumerKey = oAuthService.postRegisterNewConsumer(consumerReg);
		oAuthService.postSetConsumerTrusted(trustconsumer);
		
		ServerConfigurationArgument userIdConfig = new ServerConfigurationArgument();
		userIdConfig.serviceImplementationName = "com.ibm.team.datawarehouse.service.internal.MetaDataService"; //$NON-NLS-1$
		userIdConfig.name = "auth.userId"; //$NON-NLS-1$
		userIdConfig.value = trustconsumer.consumerKey;
		
		ServerConfigurationArgument pwConfig = new ServerConfigurationArgument();
		pwConfig.serviceImplementationName = "com.ibm.team.datawarehouse.service.internal.MetaDataService"; //$NON-NLS-1$
		pwConfig.name = "auth.password"; //$NON-NLS-1$
		pwConfig.value = consumerReg.consumerSecret;
		
		ServerConfigurationArgument authTypeConfig = new ServerConfigurationArgument();
		authTypeConfig.serviceImplementationName = "com.ibm.team.datawarehouse.service.internal.MetaDataService"; //$NON-NLS-1$
		authTypeConfig.name = "auth.type"; //$NON-NLS-1$
		authTypeConfig.value = "JTS"; //$NON-NLS-1$
		
		ServerConfigurationArgument loadTypeConfig = new ServerConfigurationArgument();
		loadTypeConfig.serviceImplementationName = "com.ibm.team.datawarehouse.service.internal.MetaDataService"; //$NON-NLS-1$
		loadTypeConfig.name = "datawarehouse.provider"; //$NON-NLS-1$
		loadTypeConfig.value = "Remote"; //$NON-NLS-1$
		
		saveConfigurationElements(new ServerConfigurationArgument[] {userIdConfig, pwConfig, authTypeConfig, loadTypeConfig});
	}

	/**
	 * Each argument becomes a JSON object with name, value and serviceImplementationName, and all
	 * of them are posted as one array string in a single configuration update.
	 */
	private void saveConfigurationElements(
			ServerConfigurationArgument[] serverConfigurationArguments) throws TeamRepositoryException {
		IServerConfigurationRestService serverConfig = getServerConfigurationService();
		IServerConfigurationRestService.ParamsConfigurationUpdates parm = new IServerConfigurationRestService.ParamsConfigurationUpdates();
		JSONArray json = new JSONArray();
		for (ServerConfigurationArgument arg : serverConfigurationArguments)
		{
			JSONObject o = new JSONObject();
			o.put("name", arg.name); //$NON-NLS-1$
			o.put("value", arg.value); //$NON-NLS-1$
			o.put("serviceImplementationName", arg.serviceImplementationName); //$NON-NLS-1$
			json.add(o);
		}
		parm.updates = json.toString();
		serverConfig.postConfigurationUpdates(parm);
	}
	
	/**
	 * Holds one configuration setting; it is read only by saveConfigurationElements.
	 */
	private class ServerConfigurationArgument
	{
		public String name;
		public String value;
		public String serviceImplementationName;
	}

	private IAdminRestService getAdminService() {
		return getService(IAdminRestService.class);
	}
	
	private IOAuthRestService getOAuthService() {
		return getService(IOAuthRestService.class);
	}
	
	private ILicenseAdminRestService getLicenseAdminService() {
		return getService(ILicenseAdminRestService.class);
	}
	
	private IServerConfigurationRestService getServerConfigurationService() {
		return getService(IServerConfigurationRestService.class);
	}

}
