/*
 * Looks up an iteration's warehouse key by its item id, searching both ITERATION and, through
 * TARGET_ITERATION_ID, M_ITERATION in the given ETL schema, and runs the query through
 * DataWarehouseFunctions.getId.
 */
package com.ibm.team.datawarehouse.service.common;

import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;

import java.sql.Connection;
import java.sql.SQLException;

public class IterationDimension {
	public static int getIterationId(Connection dw, String iterationItemId, String etlSchema) throws SQLException {
		String SELECT = "SELECT \"ITERATION_ID\", \"EXTERNAL_KEY2\" FROM \"%s\".\"ITERATION\"  WHERE \"EXTERNAL_KEY2\" = ? UNION SELECT \"TARGET_ITERATION_ID\" AS \"ITERATION_ID\", \"EXTERNAL_KEY2\" FROM \"%s\".\"M_ITERATION\" WHERE \"EXTERNAL_KEY2\" = ?";
		// Both %s markers take the same schema, so the two halves of the UNION always read from
		// one schema.
		String iterationSearchSQL = String.format(SELECT, etlSchema, etlSchema);
		int iterationId = DataWarehouseFunctions.getId(dw, iterationSearchSQL, new String[] {iterationItemId, iterationItemId});		
		return iterationId;
	}
}
