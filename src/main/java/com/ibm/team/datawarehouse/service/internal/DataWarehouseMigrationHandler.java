/*
 * Connects repository data migration to the data warehouse. Export writes all snapshot data to the
 * given stream, and import reads it back. Both directions look up IInternalDataWarehouseService on
 * each call and pass it the same -1 argument.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AbstractDataMigrationHandler;

import java.io.InputStream;
import java.io.OutputStream;

public class DataWarehouseMigrationHandler extends AbstractDataMigrationHandler {

	@Override
	public void exportData(OutputStream stream) throws TeamRepositoryException {
		IInternalDataWarehouseService service = getService(IInternalDataWarehouseService.class);
		service.exportAllSnapshotDataToStream(stream, -1);
	}

	@Override
	public void importData(InputStream stream) throws TeamRepositoryException {
		IInternalDataWarehouseService service = getService(IInternalDataWarehouseService.class);
		service.importSnapshotDataFromStream(stream, -1);
	}
}
