package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

/**
 * Modelled REST service with a single operation that prepares credentials and settings for
 * reporting data collection.
 */
public interface IDataWarehouseSetupRESTService extends ITeamModelledRestService 
{

	/**
	 * Create ETL User and ETL registered consumer ID. Then set the reporting database 
	 * and reporting database loading service configuration settings to use the 
	 * new values.
	 *
	 * @throws TeamRepositoryException Failure to store the configuration or 
	 * to create the OAuth consumer.
	 */
	public void postSetupEtlAuthentication() throws TeamRepositoryException;	
}
