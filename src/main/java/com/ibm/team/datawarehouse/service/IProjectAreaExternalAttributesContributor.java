package com.ibm.team.datawarehouse.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Contributor of external attributes of project areas.
 */
public interface IProjectAreaExternalAttributesContributor {
	
	/**
	 * Returns the project classification for the project area according to the 
	 * display name of the associated process template.
	 * 
	 * For example, "CCM" or "QM" or "RM".
	 * 
	 * @param projectArea the project area handle.
	 * @return the display name of project classification, may be <code>null</code>.
	 * @throws TeamRepositoryException
	 */
	public String getProjectClassification(IProjectAreaHandle projectArea) throws TeamRepositoryException;
	
}
