package com.ibm.team.datawarehouse.service.common;

import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;

import java.sql.Connection;
import java.sql.SQLException;

public class ContributorDimension {
	public static long getResourceIdEID(Connection connection, String etlSchema, String uniqueId) throws SQLException {
		// The contributor build stores the contributor's unique id in EXTERNAL_ID, so the resource
		// is found by that column; -1 when there is none.
		String SELECT = "SELECT \"RESOURCE_ID\" FROM \"%s\".\"RESOURCE\" WHERE \"EXTERNAL_ID\" = ?";
		String resourceSearchSQL = String.format(SELECT, etlSchema);
		long resourceId = DataWarehouseFunctions.getId(connection, resourceSearchSQL, new String[] {uniqueId});
		return resourceId;
	}
}
