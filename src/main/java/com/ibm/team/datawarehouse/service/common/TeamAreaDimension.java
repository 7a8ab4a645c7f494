/*
 * Resolves a team's warehouse key and a team role's key from the TEAM and TEAM_ROLE tables of the
 * given ETL schema, each through a parameterized query run by DataWarehouseFunctions.getId.
 */
package com.ibm.team.datawarehouse.service.common;

import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;

import java.sql.Connection;
import java.sql.SQLException;

public class TeamAreaDimension {
	public static long getTeamId(Connection connection, String teamAreaItemId, String etlSchema) throws SQLException {
		String SELECT = "SELECT \"TEAM_ID\" FROM \"%s\".\"TEAM\" WHERE \"EXTERNAL_KEY2\" = ? ";
		String teamSearchSQL = String.format(SELECT, etlSchema);
		// Unlike the project and iteration lookups, only TEAM is searched, so a single bound value
		// is needed.
		long teamId = DataWarehouseFunctions.getId(connection, teamSearchSQL, new String[] {teamAreaItemId});		
		return teamId;
	}

	public static int getTeamRoleId(Connection connection, String etlSchema, String teamAreaItemId, String roleId) throws SQLException {
		String SELECT = "SELECT \"TEAM_ROLE_ID\" FROM \"%s\".\"TEAM_ROLE\" WHERE \"EXTERNAL_KEY2\" = ? AND \"EXTERNAL_ID\" = ?";
		String roleSearchSQL = String.format(SELECT, etlSchema);
		// Team area item id binds to EXTERNAL_KEY2 and role id to EXTERNAL_ID, in that order.
		int teamRoleId = DataWarehouseFunctions.getId(connection, roleSearchSQL, new String[] {teamAreaItemId, roleId});
		
		return teamRoleId;
	}

}
