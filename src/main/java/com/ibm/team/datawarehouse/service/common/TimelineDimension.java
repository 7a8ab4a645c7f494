/*
 * Finds a timeline's warehouse key by matching its item id against EXTERNAL_KEY2 in the TIMELINE
 * table of the given ETL schema.
 */
package com.ibm.team.datawarehouse.service.common;

import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;

import java.sql.Connection;
import java.sql.SQLException;

public class TimelineDimension {
	public static int getTimelineId(Connection dw, String timelineItemId, String etlSchema) throws SQLException {
		String SELECT = "SELECT \"TIMELINE_ID\", \"NAME\", \"EXTERNAL_KEY2\", \"SOURCE_ID\" FROM \"%s\".\"TIMELINE\" WHERE \"EXTERNAL_KEY2\" = ?";
		String timelineDimensionSQL = String.format(SELECT, etlSchema);
		// The SELECT names four columns, but the caller gets back only the single int from getId.
		int timelineId = DataWarehouseFunctions.getId(dw, timelineDimensionSQL, new String[] {timelineItemId});
		return timelineId;
	}

}
