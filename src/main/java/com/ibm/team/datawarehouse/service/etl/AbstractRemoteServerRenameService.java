/*
 * Renames the public server URI stored in the data warehouse, leaving the table-level rewrite to
 * subclasses through updatePublicURI. renamePublicURI first calls exportXdc for each id from
 * getXDCIds and writes the result to a temporary file. In that export, the $public and $rrc
 * placeholders in group URLs are replaced and group GUIDs are regenerated. A jdbc:rds connection
 * is then opened on each file and reads a guid-to-name map of resource groups. Inside a remote
 * database write transaction, an IContext exposes these connections, maps and schema names to the
 * subclass. Afterwards the temporary files are deleted and the connections closed, whether or not
 * the update succeeded.
 */
package com.ibm.team.datawarehouse.service.etl;

import com.ibm.rational.etl.data.model.ResourceGroup;
import com.ibm.rational.etl.data.model.ResourceGroupCategory;
import com.ibm.rational.etl.data.model.XMLDataConfiguration;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.IRemoteDatabaseService;
import com.ibm.team.datawarehouse.service.IRemoteServerRenameService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.datawarehouse.service.util.FriendsUtil;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

@SuppressWarnings("restriction")
public abstract class AbstractRemoteServerRenameService extends AbstractService implements IRemoteServerRenameService {
	
	/**
	 * The view handed to updatePublicURI. The data services connections it returns are closed once
	 * renamePublicURI finishes, so it must not be kept beyond that call.
	 */
	public interface IContext {
		public Connection getDataWarehouseConnection();
		
		public Connection getDataServicesConnection(String xdcId);
		
		public String getConfigSchemaName() throws TeamRepositoryException;
		
		public String getODSSchemaName() throws TeamRepositoryException;
		
		public String getCALMSchemaName() throws TeamRepositoryException;
		
		public String getDWSchemaName() throws TeamRepositoryException;
		
		public String getDbVendor() throws TeamRepositoryException;
		
		public Map<String, String> getResourceGroups(String xdcId);
		
		/**
		 * @param schemaName
		 * @param tableName
		 * @return the set of processed row ids for the given table, created on first use
		 */
		public Set<Long> getProcessedRowIds(String schemaName, String tableName);
		
		/**
		 * Used to determine if the service is in the middle of a delta update of the data warehouse
		 */
		public boolean getDelta();
	}
	
	/**
	 * Read and written only while holding lock, like repoRootId.
	 */
	private ISnapshotService.SnapshotType snapshotType = ISnapshotService.SnapshotType.local;
	/**
	 * Null until set. When set, substituteResourceGroup uses its UUID value as the prefix of every
	 * regenerated GUID.
	 */
	private UUID repoRootId = null;
	
	/**
	 * Guards snapshotType and repoRootId, so the getters and setters may be called from different
	 * threads.
	 */
	private final Object lock = new Object();
	
	@Override
	public final void renamePublicURI(final String oldUri, final String newUri, final Map<String, Set<Long>> processedRowIds) throws TeamRepositoryException {
		
		// Values are used trimmed, so a whitespace-only value is refused too.
		if(oldUri == null || oldUri.trim().length() == 0) {
			throw new IllegalArgumentException();
		}
		if(newUri == null || newUri.trim().length() == 0) {
			throw new IllegalArgumentException();
		}
		
		// Here canRun always returns true, but an override returning false makes the rename return
		// quietly without touching anything.
		if(!canRun()) return;
		
		// Data services connections per xdc id, and the temporary xdc files to delete afterwards.
		final Map<String, Connection> dataServicesConnections = new HashMap<String, Connection>();
		// Paths are added as soon as each file is created, so the finally block deletes them even
		// if a later xdc fails.
		final List<String> filesToCleanUp = new ArrayList<String>();
		try {
			// Runs before the transaction opens. It fills dataServicesConnections, which cleanup
			// later closes, and returns the guid-to-name maps keyed by xdc id.
			final Map<String, Map<String, String>> resourceGroups = getResourceGroups(dataServicesConnections, filesToCleanUp);
			Boolean success = (Boolean)getRemoteDatabaseService().write(new ITransactionRunner.IRunnable() {
				public Object run(final Connection connection) throws TeamRepositoryException {
					// If either the ODS or the CALM schema is absent, there is nothing to rename,
					// and the transaction reports success.
					if(DataWarehouseFunctions.odsSchemaExists(connection, getOdsSchema()) && DataWarehouseFunctions.calmSchemaExists(connection, getCalmSchema())) {
						// Both URIs are trimmed and then passed through Util.ensureTrailingSlash
						// before reaching the subclass.
						return updatePublicURI(new IContext() {
							
							@Override
							public Connection getDataWarehouseConnection() {
								return connection;
							}
							
							@Override
							public Connection getDataServicesConnection(String xdcId) {
								return dataServicesConnections.get(xdcId);
							}
							
							@Override
							public String getConfigSchemaName() throws TeamRepositoryException {
								return getConfigSchema();
							}
							
							@Override
							public String getODSSchemaName() throws TeamRepositoryException {
								return getOdsSchema();
							}
							
							@Override
							public String getCALMSchemaName() throws TeamRepositoryException {
								return getCalmSchema();
							}
							
							@Override
							public String getDWSchemaName() throws TeamRepositoryException {
								return getDwSchema();
							}
							
							@Override
							public Map<String, String> getResourceGroups(String xdcId) {
								return resourceGroups.get(xdcId);
							}
							
							@Override
							public String getDbVendor() throws TeamRepositoryException {
								return AbstractRemoteServerRenameService.this.getDbVendor();
							}
							
							@Override
							public boolean getDelta() {
								// Always false, because a rename is not a delta update.
								return false;
							}
							
							@Override
							public Set<Long> getProcessedRowIds(String schemaName,
									String tableName) {
								// The key is schema, a dot, then table, so ("ODS", "T") gives
								// "ODS.T". String.valueOf turns a null schema into "null.T". A new
								// set is stored in the caller's map, so ids recorded during the
								// update remain visible to the caller.
								String key = new StringBuilder(String.valueOf(schemaName)).append('.').append(tableName).toString();
								Set<Long> rowIds = processedRowIds.get(key);
								if(rowIds == null) {
									rowIds = new HashSet<Long>();
									processedRowIds.put(key, rowIds);
								}
								return rowIds;
							}
						}, Util.ensureTrailingSlash(oldUri.trim()), Util.ensureTrailingSlash(newUri.trim()));
					} else {
						return true;
					}
				}
			}, false);
			// Only an explicit false counts as failure; a null result from the transaction is
			// accepted.
			if(success != null && !success) {
				throw new InternalRepositoryException();
			}
		} catch (ClassNotFoundException e) {
				throw new TeamRepositoryException(e);
		} catch (SQLException e) {
				throw new TeamRepositoryException(e);
		} finally {
			try {
				// Runs on success and on failure. An SQLException while closing is thrown in place
				// of any exception already in flight.
				cleanup(dataServicesConnections, filesToCleanUp);
			} catch (SQLException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}
	
	@Override
	public String getDbVendor() throws TeamRepositoryException {
		return this.getRemoteDatabaseService().getDbProvider().getName();
	}
	
	/**
	 * Each schema name is derived again on every call from the remote database service's schema
	 * prefix.
	 */
	public String getConfigSchema() throws TeamRepositoryException {
		return DataWarehouseFunctions.getConfigSchema(this.getRemoteDatabaseService().getSchemaPrefix());
	}

	@Override
	public String getOdsSchema() throws TeamRepositoryException {
		return DataWarehouseFunctions.getOdsSchema(this.getRemoteDatabaseService().getSchemaPrefix());
	}

	@Override
	public String getDwSchema() throws TeamRepositoryException {
		return DataWarehouseFunctions.getDwSchema(this.getRemoteDatabaseService().getSchemaPrefix());
	}

	@Override
	public String getCalmSchema() throws TeamRepositoryException {
		return DataWarehouseFunctions.getCalmSchema(this.getRemoteDatabaseService().getSchemaPrefix());
	}

	/**
	 * Returns false when the id is not listed by getXDCIds or no descriptor with that id has a
	 * resource URL. It also returns false when a top-level group cannot be substituted or OAuth
	 * fails. Only the first matching descriptor with a URL is loaded and written.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean exportXdc(String xdcId, OutputStream out) throws TeamRepositoryException {
		if(!canExportXdc(xdcId)) {
			return false;
		}
		
		// The resource has an empty URI and serves only as a container for loading from and saving
		// to streams.
		Resource resource = new XMIResourceFactoryImpl().createResource(URI.createURI(new String()));
		for (XdcFileElementDescriptor descriptor : this.getMetaDataService().getXdcFileDescriptors()) {
			if(!descriptor.getFileId().equals(xdcId)) {
				continue;
			}
			
			URL url = descriptor.getResourceURL();
			if (url == null) {
				continue;
			}
			
			InputStream input = null;
			try {
				input = url.openStream();
				resource.load(input, null);
				// The first root object of the loaded xdc is expected to be the data
				// configuration.
				XMLDataConfiguration dataConfig = (XMLDataConfiguration) resource.getContents().get(0);
				
				// Subclass hooks run before and after placeholder substitution; both do nothing by
				// default.
				preProcessXDC(dataConfig);
				
				ResourceGroupCategory category = dataConfig.getResourceGroupCategory();
				if(!exportCategory(category)) {
					return false;
				}
				
				postProcessXDC(dataConfig);
				
				// Writes the modified model to the caller's stream; the source URL is only read.
				resource.save(out, null);
			}
			catch(OAuthRequestException e) {
				this.getLog().error(e.getMessage(), e);
				return false;
			} catch (IOException e) {
				this.getLog().error(e.getMessage(), e);
				throw new TeamRepositoryException(e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean jtsOnly() {
		return false;
	}
	
	@Override
	public boolean canRun() {
		return true;
	}
	
	@Override
	public ISnapshotService.SnapshotType getSnapshotType() {
		synchronized(lock) {
			return this.snapshotType;
		}
	}

	@Override
	public void setSnapshotType(ISnapshotService.SnapshotType snapshotType) {
		synchronized(lock) {
			this.snapshotType = snapshotType;
		}
	}
	
	@Override
	public UUID getRepoRootIdOverride() {
		synchronized(lock) {
			return this.repoRootId;
		}
	}

	@Override
	public void setRepoRootIdOverride(UUID repoRootId) {
		synchronized(lock) {
			this.repoRootId = repoRootId;
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param old
	 * @param newUri
	 * @return false if the update failed
	 * @throws TeamRepositoryException
	 */
	protected abstract boolean updatePublicURI(IContext context, String old, String newUri) throws TeamRepositoryException;

	/**
	 * 
	 * @param dataConfiguration
	 * @throws TeamRepositoryException
	 */
	protected void preProcessXDC(XMLDataConfiguration dataConfiguration) throws TeamRepositoryException {
		// Do nothing by default
	}
	
	/**
	 * 
	 * @param dataConfiguration
	 * @throws TeamRepositoryException
	 */
	protected void postProcessXDC(XMLDataConfiguration dataConfiguration) throws TeamRepositoryException {
		// Do nothing by default
	}
	
	/**
	 * Defines a list of xdc file ids which are potentially the only xdc files which need to be updated. Any xdc
	 * resource groups which are in one of these files can be updated, but any which are not should not be updated.
	 * @return
	 */
	protected abstract String[] getXDCIds();
	
	/**
	 * Defines the list of resource categories
	 * @return
	 */
	protected abstract String[] getResourceCategories();
	
	/**
	 * Generate guid from the prefix and the resource group name, recursively for contained groups.
	 * @param resourceGroup The resource group that's being updated
	 * @param prefix
	 */
	protected void generateGUID(ResourceGroup resourceGroup, String prefix) {
		// A null group is ignored, which keeps the recursion over nested categories simple.
		if(resourceGroup == null) return;
		
		// The prefix and the group name are concatenated, so prefix "P" and name "Q" give "PQ"
		// before resizing. A null prefix becomes "null".
		String guid = new StringBuilder(String.valueOf(prefix)).append(resourceGroup.getName()).toString();
		guid = AbstractSnapshotService.resizeString(guid, 36L);
		resourceGroup.setGuid(guid);
		
		// Nested groups get the same prefix followed by their own name, at every depth.
		if(resourceGroup.getContainedCategory() == null) {
			return;
		}
		List<ResourceGroupCategory> categories = resourceGroup.getContainedCategory().getResourceGroupCategory();
		
		for(ResourceGroupCategory c : categories) {
			for(ResourceGroup g : c.getResourceGroup()) {
				generateGUID(g, prefix);
			}
		}
	}
	
	/**
	 * 
	 * @return
	 * @throws TeamRepositoryException
	 */
	private Map<String, Map<String, String>> getResourceGroups(Map<String, Connection> dataServicesConnections, List<String> filesToCleanUp) throws TeamRepositoryException, ClassNotFoundException, SQLException {
		Map<String, Map<String, String>> resourceGroups = new HashMap<String, Map<String, String>>();
		// The driver is registered before any DriverManager lookup of a jdbc:rds URL.
		registerRDSDriver();
		for(String id : getXDCIds()) {
			String tempFilePath = writeModifiedXDCFile(id);
			// A null path means exportXdc declined this id, so no connection or map is recorded
			// for it. getDataServicesConnection then returns null for that id.
			if(tempFilePath == null) continue;
			filesToCleanUp.add(tempFilePath);
			Connection dataServicesConnection = DriverManager.getConnection(new StringBuilder("jdbc:rds://").append(tempFilePath).toString());
			// The connection is stored before it is queried, so cleanup closes it even if reading
			// the groups fails.
			dataServicesConnections.put(id, dataServicesConnection);
			resourceGroups.put(id, getResourceGroups(dataServicesConnection));
		}
		
		return resourceGroups;
	}
	
	/**
	 * Clean up the temporary xdc files used to do the mapping. Doesn't clean up any ETL resource, only local xdc files.
	 * Also closes the data services connections.
	 * @param dataServicesConnections
	 * @param filesToCleanUp
	 * @throws SQLException
	 */
	private void cleanup(Map<String, Connection> dataServicesConnections, List<String> filesToCleanUp) throws SQLException{
		// Files are deleted before connections are closed, and the result of delete is not
		// checked.
		for(String path : filesToCleanUp) {
			File f = new File(path);
			if(f.exists()) {
				f.delete();
			}
		}
		for(Connection conn : dataServicesConnections.values()) {
			if(conn != null) {
				conn.close();
			}
		}
	}
	
	/**
	 * Writes all of the information for the specified xdc to a temporary xdc file.
	 * @param xdcId The xdc file id
	 * @return The path of the temporary XDC file, or null if the xdc could not be exported
	 * @throws TeamRepositoryException
	 */
	private String writeModifiedXDCFile(String xdcId) throws TeamRepositoryException {
		File tempFile = null;
		OutputStream out = null;
		try {
			// The xdc id becomes the temp file prefix. File.createTempFile rejects prefixes
			// shorter than three characters, and that exception is wrapped below.
			tempFile = File.createTempFile(xdcId, ".xdc");
			out = new FileOutputStream(tempFile);
			// A declined export leaves no file behind and yields null.
			if(!exportXdc(xdcId, out)) {
				tempFile.delete();
				return null;
			}
		} catch (Exception e) {
			this.getLog().error(e.getMessage(), e);
			if(tempFile != null) tempFile.delete();
			throw new TeamRepositoryException(e);
		} finally {
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}
		return tempFile == null ? null : tempFile.getPath();
	}
	
	/**
	 * 
	 * @param xdcId
	 * @return
	 */
	private boolean canExportXdc(String xdcId) {
		// The id must exactly equal one of the subclass's xdc ids.
		return Arrays.asList(getXDCIds()).contains(xdcId);
	}
	
	/**
	 * 
	 * @param category
	 * @return
	 * @throws TeamRepositoryException
	 * @throws IOException
	 */
	private boolean exportCategory(ResourceGroupCategory category) throws TeamRepositoryException, IOException {
		
		// Direct groups are handled first, then subcategories depth-first. The first null or
		// unsubstitutable group stops everything and returns false, and groups changed before it
		// stay changed in memory.
		int size = category.getResourceGroup().size();
		for (int i = 0; i < size; i++) {
			ResourceGroup group = category.getResourceGroup().get(i);
			if(group == null) return false;
			if(!substituteResourceGroup(group)) return false;
		}

		for (ResourceGroupCategory c : category.getResourceGroupCategory()) {
			if(!exportCategory(c)) return false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * @param group
	 * @return
	 * @throws IOException
	 * @throws TeamRepositoryException
	 */
	private boolean substituteResourceGroup(ResourceGroup group) throws IOException, TeamRepositoryException {
		// Both URIs are fetched again for every group and passed through
		// Util.ensureNoTrailingSlash before substitution.
		String jtsUri = this.getServerDescriptionService().getJazzTeamServerURI();
		String publicUri = this.getPublicRepositoryURL();
		jtsUri = Util.ensureNoTrailingSlash(jtsUri);
		publicUri = Util.ensureNoTrailingSlash(publicUri);
		
		String groupUri = group.getUrl();
		// A URL with neither placeholder makes the whole export fail. If both placeholders appear,
		// only $public is replaced.
		if(!(groupUri.contains("$public") || groupUri.contains("$rrc"))) {
			return false;
		}
		
		// As in the ETL's xdc, an RRC group keeps its placeholder when no RRC server is a friend.
		if(groupUri.contains("$public")) {
			group.setUrl(groupUri.replace("$public", publicUri));
		} else {
			// The RRC server URL comes from the server's friend list via FriendsUtil.
			String rrcUri = FriendsUtil.lookupServerUrl("$rrc", getServerDescriptionService());
			if(rrcUri != null) {
				group.setUrl(groupUri.replace("$rrc", rrcUri));
			}
		}
		
		// The GUIDs of every substituted group and of its nested groups are regenerated from the
		// repository root id override.
		String repoRootId = this.getRepoRootIdOverride().getUuidValue();
		generateGUID(group, repoRootId);
		return true;
	}
	
	/**
	 * @param dataServicesConnection
	 * @return
	 * @throws TeamRepositoryException
	 */
	private Map<String, String> getResourceGroups(Connection dataServicesConnection) throws TeamRepositoryException {
		Map<String, String> resourceGroups = new HashMap<String, String>();
		Statement s = null;
		ResultSet r = null;
		try {
			StringBuilder sb = new StringBuilder();
			String[] categories = getResourceCategories();
			// Category values are appended unquoted, so {"1", "2"} gives "( category = 1 OR
			// category = 2)".
			sb.append("( category = ").append(categories[0]);
			for(int i = 1; i < categories.length; i++) {
				sb.append(" OR category = ").append(categories[i]);
			}
			sb.append(")");
			
			s = dataServicesConnection.createStatement();
			// Each row maps guid to name. When two rows share a guid, the later row's name wins.
			r = s.executeQuery(String.format("SELECT * FROM System.DATASOURCES where %s", sb.toString()));
			while(r.next()) {
				resourceGroups.put(r.getString("guid"), r.getString("name"));
			}
			return resourceGroups;
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		} finally {
			try {
				if(s != null) { 
					s.close();
				}
				if(r != null) {
					r.close();
				}
			} catch (SQLException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}
	
	private IRemoteDatabaseService getRemoteDatabaseService() {
		return this.getService(IRemoteDatabaseService.class);
	}
	
	private IMetaDataService getMetaDataService() {
        // The metadata service is configured with the database vendor and schema prefix every time
        // it is fetched. If that fails, the error is logged and the service is returned
        // unconfigured.
        IMetaDataService metaDataService = this.getService(IMetaDataService.class);
        try {
        	IRemoteDatabaseService remoteDatabaseService = getRemoteDatabaseService();
        	metaDataService.setDbProperties(remoteDatabaseService.getDbProvider().getName(), remoteDatabaseService.getSchemaPrefix());
        } catch (TeamRepositoryException e) {
        	this.getLog().error(e);
        }
        return metaDataService;
    }

    private IServerDescriptionService getServerDescriptionService() {
		return this.getService(IServerDescriptionService.class);
	}
    
    /**
     * 
     * @throws SQLException
     */
    private void registerRDSDriver() throws SQLException {
		Util.registerRDSDriver();
	}
}
