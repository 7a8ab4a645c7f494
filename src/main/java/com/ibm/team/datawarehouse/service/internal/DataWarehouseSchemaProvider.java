/*
 * Produces the database schemas for the data warehouse, with one SnapshotSchema per local snapshot
 * descriptor known to IMetaDataService. COMMON_SNAPSHOT always comes first. Other snapshots follow
 * in the order of getSnapshotNames, and those without tables are skipped.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DataWarehouseSchemaProvider extends AbstractSchemaProvider {

	public Collection<? extends ISchema> getSchemas() {
		try {
			// The metadata service is looked up through the OSGi services manager on every call.
			IMetaDataService mds = OsgiServicesManager.INSTANCE.getServiceByClass(IMetaDataService.class);

			String[] snapshotNames = mds.getSnapshotNames();
			Collection<ISchema> result = new ArrayList<ISchema>(snapshotNames.length);

			// COMMON_SNAPSHOT is added without checking whether it has tables. The loop below
			// skips that name so it is not added twice.
			result.add(new SnapshotSchema(
					mds.getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType.local, "COMMON_SNAPSHOT")
			));

			for (String snapshotName : snapshotNames) {
				if (!snapshotName.equals("COMMON_SNAPSHOT")) {
					ISnapshotDescriptor snapshot = mds.getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType.local, snapshotName);
					
					// skip snapshots which don't have any tables defined
					if(!snapshot.getTableDescriptors().isEmpty()) {
						result.add(new SnapshotSchema(snapshot));
					}
				}
			}

			return result;
		} catch (Exception e) {
			Util.getLog().error(e.getMessage(), e);
		}

		return Collections.emptyList();
	}
}
