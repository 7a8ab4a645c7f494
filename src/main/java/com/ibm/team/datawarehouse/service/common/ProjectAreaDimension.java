/*
 * Resolves warehouse keys for a project area, a project classification and a project role. Each
 * method formats the ETL schema name into a SELECT and passes it to DataWarehouseFunctions.getId,
 * with the lookup values bound in placeholder order.
 */
package com.ibm.team.datawarehouse.service.common;

import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;

import java.sql.Connection;
import java.sql.SQLException;

public class ProjectAreaDimension {
	public static long getProjectId(Connection connection, String projectAreaItemId, String etlSchema) throws SQLException {
		// The item id is matched in PROJECT and, through TARGET_PROJECT_ID, in M_PROJECT; UNION
		// drops rows that are identical in both.
		String SELECT = "SELECT \"PROJECT_ID\" FROM \"%s\".\"PROJECT\" WHERE \"EXTERNAL_KEY2\" = ? UNION SELECT \"TARGET_PROJECT_ID\" AS \"PROJECT_ID\" FROM \"%s\".\"M_PROJECT\" WHERE \"EXTERNAL_KEY2\" = ?";
		String projectSearchSQL = String.format(SELECT, etlSchema, etlSchema);
		// The id is passed twice because each half of the UNION has its own ? marker.
		long projectId = DataWarehouseFunctions.getId(connection, projectSearchSQL, new String[] {projectAreaItemId, projectAreaItemId});		
		return projectId;
	}

	public static int getProjectClassificationId(Connection connection, String etlSchema, String classId) throws SQLException {
		String SELECT = "SELECT \"PROJECT_CLASS_ID\" FROM \"%s\".\"PROJECT_CLASSIFICATION\" WHERE \"NAME\" = ?";
		String classificationSearchSQL = String.format(SELECT, etlSchema);
		return DataWarehouseFunctions.getId(connection, classificationSearchSQL, new String[] {classId});
		
	}

	public static int getProjectRoleId(Connection connection, String etlSchema, String projectAreaItemId, String roleId) throws SQLException {
		String SELECT = "SELECT \"PROJECT_ROLE_ID\" FROM \"%s\".\"PROJECT_ROLE\" WHERE \"EXTERNAL_KEY2\" = ? AND \"EXTERNAL_ID\" = ?";
		String roleSearchSQL = String.format(SELECT, etlSchema);
		// Array order must follow the WHERE clause: project area item id first, role id second.
		int projectRoleId = DataWarehouseFunctions.getId(connection, roleSearchSQL, new String[] {projectAreaItemId, roleId});
		
		return projectRoleId;
	}
		
}
