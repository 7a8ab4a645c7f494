/*
 * Declares metadata lookups for the data warehouse: snapshot names, per-snapshot services, a
 * rename service, descriptors and schema-generation contexts, plus configuration getters. Many
 * getters share name and return type with methods in IInternalDataWarehouseService, such as
 * getEtlUser, getXdcAuthType and getReportingDataSource. setDbProperties is the only setter, and
 * it pairs with getDbVendor and getSchemaPrefix.
 */
package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;

import java.util.List;

public interface IMetaDataService {

	public String[] getSnapshotNames() throws TeamRepositoryException;

	public ISnapshotService getSnapshotService(String snapshotName) throws TeamRepositoryException;

	public IServerRenameService getServerRenameService(String snapshotName) throws TeamRepositoryException;

	public ISnapshotDescriptor getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType type, String snapshotName) throws TeamRepositoryException;

	/**
	 * A GenerationContext is looked up by both a snapshot name and an entry name, unlike the other
	 * lookups here, which take only the snapshot name.
	 */
	public GenerationContext getGenerationContext(String snapshotName, String entryName) throws TeamRepositoryException;
	
	public String getDbVendor() throws TeamRepositoryException;
	
	public String getSchemaPrefix() throws TeamRepositoryException;
	
	public void setDbProperties(String dbVendor, String schemaPrefix) throws TeamRepositoryException;
	
	public List<XdcFileElementDescriptor> getXdcFileDescriptors() throws TeamRepositoryException;

	public List<AuthenticationTypeDescriptor> getAuthenticationTypeDescriptors() throws TeamRepositoryException;

	public String getUrlAlias(String url) throws TeamRepositoryException;
	
	public IInternalDataWarehouseService.ProviderType getProviderType() throws TeamRepositoryException;
	
	public IInternalDataWarehouseService.AuthType getXdcAuthType() throws TeamRepositoryException;
	
	public String getEtlUser() throws TeamRepositoryException;
	
	public String getEtlPassword() throws TeamRepositoryException;
	
	public IInternalDataWarehouseService.DataSource getReportingDataSource() throws TeamRepositoryException;
	
	public boolean needsToImportDataMart() throws TeamRepositoryException;

	public int getSnapshotHour() throws TeamRepositoryException;
	
	public boolean isDataWarehouseJobsEnabled() throws TeamRepositoryException;
	
}
