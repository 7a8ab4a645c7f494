/*
 * Checks over JDBC that link rows and their end-point rows exist in an ODS schema. Table and
 * column names are formatted into the SQL templates with String.format, and only the ids and the
 * link name are bound as parameters. validateMapping only prepares and closes statements.
 * validateLink counts matching link rows, retries in the reverse direction and accepts
 * soft-deleted end points; otherwise it logs the missing link and which end-point URI has no row.
 * The shorter overloads pass a null link-name column or reuse one link name, and all of them lead
 * into the full validateMapping or validateLink.
 */
package com.ibm.team.datawarehouse.service.internal.validation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;

public class ValidationUtil {
	/**
	 * Counts link rows L whose source FK joins a source row S and whose target FK joins a target
	 * row T, where S and T each match the bound id in either of two id columns. Format args run:
	 * schema, link table, schema, source table, link FK, source PK, schema, target table, link FK,
	 * target PK, then the four id columns. The binds are the source id twice, then the target id
	 * twice.
	 */
	private static final String VALIDATE_LINK_1 = 
		"SELECT COUNT(*) FROM %s.%s L JOIN %s.%s S ON L.%s = S.%s JOIN %s.%s T ON L.%s = T.%s " +
		"WHERE (S.%s = ? OR S.%s = ?) AND (T.%s = ? OR T.%s = ?)";

	/**
	 * Same join as VALIDATE_LINK_1 plus a filter on the link-name column, which is the eleventh
	 * format arg and the first bind, so the id binds move to positions 2 through 5.
	 */
	private static final String VALIDATE_LINK_2 = 
		"SELECT COUNT(*) FROM %s.%s L JOIN %s.%s S ON L.%s = S.%s JOIN %s.%s T ON L.%s = T.%s " +
		"WHERE L.%s = ? AND (S.%s = ? OR S.%s = ?) AND (T.%s = ? OR T.%s = ?)";

	/**
	 * Format args are the schema, the table and two id columns; the same id is bound to both
	 * placeholders, so a match in either column counts.
	 */
	private static final String VALIDATE_ENDPOINT = 
		"SELECT COUNT(*) FROM %s.%s E WHERE E.%s = ? OR E.%s = ?";

	/**
	 * Takes the same four format args as VALIDATE_ENDPOINT, but its binds are the flag value, then
	 * the id twice.
	 */
	private static final String CHECK_ARCHIVED = 
		"SELECT COUNT(*) FROM %s.%s E WHERE ISSOFTDELETED = ? AND(E.%s = ? OR E.%s = ?)";

	public static boolean validateMapping(Connection connection, String odsSchema, String linkTable, String linkNameColumn, 
			String linkSourceFKColumn, String linkTargetFKColumn, String sourceTable, String sourcePKColumn, 
			String sourceIdColumn1, String sourceIdColumn2,	String targetTable, String targetPKColumn, String targetIdColumn1, 
			String targetIdColumn2, Log logger) {
		// Every step below runs even after an earlier one fails, and each error is logged, so one
		// call reports every failing statement.
		boolean succeeded = true;
		PreparedStatement statement = null;
		try {
			// A null link-name column selects the template without the name filter, which takes
			// one format arg fewer.
			if (linkNameColumn == null) {
				statement = connection.prepareStatement(String.format(VALIDATE_LINK_1, 
						odsSchema, linkTable, 
						odsSchema, sourceTable, linkSourceFKColumn, sourcePKColumn,
						odsSchema, targetTable, linkTargetFKColumn, targetPKColumn,
						sourceIdColumn1, sourceIdColumn2,
						targetIdColumn1, targetIdColumn2));
			} else {
				statement = connection.prepareStatement(String.format(VALIDATE_LINK_2, 
						odsSchema, linkTable, 
						odsSchema, sourceTable, linkSourceFKColumn, sourcePKColumn,
						odsSchema, targetTable, linkTargetFKColumn, targetPKColumn,
						linkNameColumn,
						sourceIdColumn1, sourceIdColumn2,
						targetIdColumn1, targetIdColumn2));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			succeeded = false;
		} finally {
			// The statement is closed without being executed, so only preparing it is checked.
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				succeeded = false;
			}
		}

		// Both end-point tables are prepared with the plain lookup and then with the soft-delete
		// query, all in the same ODS schema as the link table.
		if (!internalValidateMapping(connection, odsSchema, sourceTable, sourceIdColumn1, sourceIdColumn2, VALIDATE_ENDPOINT, logger)) {
			succeeded = false;
		}

		if (!internalValidateMapping(connection, odsSchema, targetTable, targetIdColumn1, targetIdColumn2, VALIDATE_ENDPOINT, logger)) {
			succeeded = false;
		}
		
		if (!internalValidateMapping(connection, odsSchema, sourceTable, sourceIdColumn1, sourceIdColumn2, CHECK_ARCHIVED, logger)) {
			succeeded = false;
		}

		if (!internalValidateMapping(connection, odsSchema, targetTable, targetIdColumn1, targetIdColumn2, CHECK_ARCHIVED, logger)) {
			succeeded = false;
		}

		return succeeded;
	}

	public static boolean validateMapping(Connection connection, String odsSchema, String linkTable, String linkSourceFKColumn, 
			String linkTargetFKColumn, String sourceTable, String sourcePKColumn, String sourceIdColumn1, 
			String sourceIdColumn2,	String targetTable, String targetPKColumn, String targetIdColumn1, 
			String targetIdColumn2, Log logger) {
		// Passes a null link-name column, so the template without the name filter is used.
		return validateMapping(connection, odsSchema, linkTable, null, linkSourceFKColumn, linkTargetFKColumn, sourceTable, sourcePKColumn, sourceIdColumn1, 
				sourceIdColumn2, targetTable, targetPKColumn, targetIdColumn1, targetIdColumn2, logger);
	}

	public static boolean validateLink(Connection connection, String odsSchema, String linkTable, String linkNameColumn, String linkSourceFKColumn, 
			String linkTargetFKColumn, String sourceTable, String sourcePKColumn, String sourceIdColumn1, String sourceIdColumn2,	String targetTable, 
			String targetPKColumn, String targetIdColumn1, String targetIdColumn2, String dwLinkName, String appLinkName, String sourceId, 
			String sourceUri, String targetId, String targetUri, Log logger, Timestamp modified) {
		// Returns true as soon as a link row is found in either direction, or when either id is
		// soft-deleted in either end-point table. Otherwise it logs the missing link, then checks
		// the end points only to log which URI has no row, and returns false.
		boolean succeeded = true;
		try {
			// Exceptions from any query step are caught below, logged and turned into false.
			succeeded = internalValidateLink(connection, odsSchema, linkTable, linkNameColumn, linkSourceFKColumn, linkTargetFKColumn, 
			sourceTable, sourcePKColumn, sourceIdColumn1, sourceIdColumn2, targetTable, 
			targetPKColumn, targetIdColumn1, targetIdColumn2, dwLinkName, appLinkName,
			sourceId, targetId, logger, modified);
			if (!succeeded) {
				// Retries with the source and target ids swapped, so a link stored in the reverse
				// direction also passes; the table and column arguments stay in place.
				succeeded = internalValidateLink(connection, odsSchema, linkTable, linkNameColumn, linkSourceFKColumn, linkTargetFKColumn, 
						sourceTable, sourcePKColumn, sourceIdColumn1, sourceIdColumn2, targetTable, 
						targetPKColumn, targetIdColumn1, targetIdColumn2, dwLinkName, appLinkName,
						targetId, sourceId, logger, modified);
			}
			if (!succeeded) {
				// The source id is looked up as soft-deleted in the source table, then in the
				// target table; if neither matches, the target id is tried in the target table,
				// then in the source table. Example: a target id that is soft-deleted only in the
				// source table passes on the fourth query.
				boolean archived = internalCheckArchived(connection, odsSchema, sourceTable, sourceIdColumn1, sourceIdColumn2, sourceId, logger);
				if (!archived) {
					archived = internalCheckArchived(connection, odsSchema, targetTable, targetIdColumn1, targetIdColumn2, sourceId, logger);
				}
				if (archived) {
					succeeded = true;
				} else {
					archived = internalCheckArchived(connection, odsSchema, targetTable, targetIdColumn1, targetIdColumn2, targetId, logger);
					if (!archived) {
						archived = internalCheckArchived(connection, odsSchema, sourceTable, sourceIdColumn1, sourceIdColumn2, targetId, logger);
					}
					if (archived) {
						succeeded = true;
					}
				}
			}
			if (!succeeded) {
				// The link names, date and URIs are logged only for diagnosis; dwLinkName is the
				// only one that takes part in a query.
				logger.error(String.format("Missing link:\nDatawarehouse Link Name: %s\nApp Link Name: %s\nLink Date: %s\nSource Uri: %s\nTarget Uri: %s\nTable: %s", dwLinkName, appLinkName, modified, sourceUri, targetUri, linkTable));
			} else {
				return true;
			}
			// From here succeeded is false, so these lookups only choose which end-point message
			// is logged; the target id is checked only once the source id has been found.
			boolean endPointFound = internalValidateEndPoint(connection, odsSchema, sourceTable, sourceIdColumn1, sourceIdColumn2, sourceId, logger);
			if (!endPointFound) {
				endPointFound = internalValidateEndPoint(connection, odsSchema, targetTable, targetIdColumn1, targetIdColumn2, sourceId, logger);
			}
			if (!endPointFound) {
				logger.error(String.format("Missing End Point:\nUri: %s\nTable 1: %s\nTable 2: %s", sourceUri, sourceTable, targetTable));
			} else {
				endPointFound = internalValidateEndPoint(connection, odsSchema, targetTable, targetIdColumn1, targetIdColumn2, targetId, logger);
				if (!endPointFound) {
					endPointFound = internalValidateEndPoint(connection, odsSchema, sourceTable, sourceIdColumn1, sourceIdColumn2, targetId, logger);
				}
				if (!endPointFound) {
					logger.error(String.format("Missing End Point:\nUri: %s\nTable 1: %s\nTable 2: %s", targetUri, sourceTable, targetTable));
				} else {
					// Both end points exist but the link row is missing, so this returns false.
					return succeeded;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			succeeded = false;
		}
		return succeeded;
	}

	public static boolean validateLink(Connection connection, String odsSchema, String linkTable, String linkNameColumn, String linkSourceFKColumn, 
			String linkTargetFKColumn, String sourceTable, String sourcePKColumn, String sourceIdColumn1, String sourceIdColumn2,	String targetTable, 
			String targetPKColumn, String targetIdColumn1, String targetIdColumn2, String linkName, String sourceId, String sourceUri, 
			String targetId, String targetUri, Log logger, Timestamp modified) {
		// Uses linkName as both the warehouse link name and the app link name.
		return validateLink(connection, odsSchema, linkTable, linkNameColumn, linkSourceFKColumn, linkTargetFKColumn, 
				sourceTable, sourcePKColumn, sourceIdColumn1, sourceIdColumn2, targetTable, 
				targetPKColumn, targetIdColumn1, targetIdColumn2, linkName, linkName,
				sourceId, sourceUri, targetId, targetUri, logger, modified);
	}

	public static boolean validateLink(Connection connection, String odsSchema, String linkTable, String linkSourceFKColumn, 
			String linkTargetFKColumn, String sourceTable, String sourcePKColumn, String sourceIdColumn1, String sourceIdColumn2,	String targetTable, 
			String targetPKColumn, String targetIdColumn1, String targetIdColumn2, String linkName, String sourceId, String sourceUri, 
			String targetId, String targetUri, Log logger, Timestamp modified) {
		// Passes a null link-name column, so linkName is never bound to a query.
		return validateLink(connection, odsSchema, linkTable, null, linkSourceFKColumn, linkTargetFKColumn, 
				sourceTable, sourcePKColumn, sourceIdColumn1, sourceIdColumn2, targetTable, 
				targetPKColumn, targetIdColumn1, targetIdColumn2, linkName,
				sourceId, sourceUri, targetId, targetUri, logger, modified);
	}

	private static boolean internalValidateMapping(Connection connection, String odsSchema, String endPointTable, String endPointIdColumn1, 
			String endPointIdColumn2, String query, Log logger) {
		boolean succeeded = true;
		PreparedStatement statement = null;
		try {
			// Fills the template with the schema, the table and two id columns, then prepares it
			// without binding or executing. Both VALIDATE_ENDPOINT and CHECK_ARCHIVED take these
			// four format args.
			statement = connection.prepareStatement(String.format(query, 
				odsSchema, endPointTable, endPointIdColumn1, endPointIdColumn2));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			succeeded = false;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				succeeded = false;
			}
		}
		return succeeded;
	}

	/**
	 * Only dwLinkName is matched against the table; appLinkName takes no part in the query.
	 * Exceptions from prepare or execute reach the caller, while a failure to close is logged and
	 * turns the result false.
	 */
	private static boolean internalValidateLink(Connection connection, String odsSchema, String linkTable, String linkNameColumn,
			String linkSourceFKColumn, String linkTargetFKColumn, String sourceTable, String sourcePKColumn, 
			String sourceIdColumn1, String sourceIdColumn2,	String targetTable, String targetPKColumn, String targetIdColumn1, 
			String targetIdColumn2, String dwLinkName, String appLinkName, String sourceId, String targetId, Log logger, Timestamp modified) throws Exception {
		// Starts true, so an empty result set counts as found; only a count of zero makes it
		// false.
		boolean succeeded = true;
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			if (linkNameColumn == null) {
				statement = connection.prepareStatement(String.format(VALIDATE_LINK_1, 
						odsSchema, linkTable, 
						odsSchema, sourceTable, linkSourceFKColumn, sourcePKColumn,
						odsSchema, targetTable, linkTargetFKColumn, targetPKColumn,
						sourceIdColumn1, sourceIdColumn2,
						targetIdColumn1, targetIdColumn2));
				// The same id is bound to both id columns, so a match in either column joins.
				statement.setString(1, sourceId);
				statement.setString(2, sourceId);
				statement.setString(3, targetId);
				statement.setString(4, targetId);
			} else {
				statement = connection.prepareStatement(String.format(VALIDATE_LINK_2, 
						odsSchema, linkTable, 
						odsSchema, sourceTable, linkSourceFKColumn, sourcePKColumn,
						odsSchema, targetTable, linkTargetFKColumn, targetPKColumn,
						linkNameColumn,
						sourceIdColumn1, sourceIdColumn2,
						targetIdColumn1, targetIdColumn2));
				// dwLinkName fills the name filter placeholder, ahead of the four id binds.
				statement.setString(1, dwLinkName);
				statement.setString(2, sourceId);
				statement.setString(3, sourceId);
				statement.setString(4, targetId);
				statement.setString(5, targetId);
			}
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				int count = resultSet.getInt(1);
				if (count == 0) {
					succeeded = false;
				}
			}
		} finally {
			try {
				if (resultSet!= null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				succeeded = false;
			}
		}
		return succeeded;
	}

	private static boolean internalValidateEndPoint(Connection connection, String odsSchema, String endPointTable, String endPointIdColumn1, 
			String endPointIdColumn2, String endPointId, Log logger) throws Exception {
		// Stays true unless the count is zero or closing fails; exceptions from prepare and query
		// propagate to validateLink.
		boolean succeeded = true;
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(String.format(VALIDATE_ENDPOINT,
				odsSchema, endPointTable, endPointIdColumn1, endPointIdColumn2));
			statement.setString(1, endPointId);
			statement.setString(2, endPointId);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				int count = resultSet.getInt(1);
				if (count == 0) {
					succeeded = false;
				}
			}
		} finally {
			try {
				if (resultSet!= null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				succeeded = false;
			}
		}
		return succeeded;
	}

	private static boolean internalCheckArchived(Connection connection, String odsSchema, String endPointTable, String endPointIdColumn1, 
			String endPointIdColumn2, String endPointId, Log logger) throws Exception {
		// Becomes true only when at least one soft-deleted row matches. A failure to close is
		// logged but, unlike in the other helpers, leaves the result unchanged.
		boolean archived = false;
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(String.format(CHECK_ARCHIVED,
				odsSchema, endPointTable, endPointIdColumn1, endPointIdColumn2));
			// Binds 1 to ISSOFTDELETED, so only rows flagged with 1 are counted.
			statement.setInt(1, 1);
			statement.setString(2, endPointId);
			statement.setString(3, endPointId);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				int count = resultSet.getInt(1);
				if (count > 0) {
					archived = true;
				}
			}
		} finally {
			try {
				if (resultSet!= null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return archived;
	}
}
