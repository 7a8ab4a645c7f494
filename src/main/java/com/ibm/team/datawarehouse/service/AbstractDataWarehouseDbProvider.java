package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Path;

/**
 * Base implementation of a data warehouse database provider.
 *
 * @see IDataWarehouseDbProvider
 *
 */
public abstract class AbstractDataWarehouseDbProvider
	extends AbstractService implements IDataWarehouseDbProvider
{
	private PrintWriter writer = null;
	private Map<String, String> writeOptions = null;

	private String jdbcLocation = null;
	private String schemaPrefix = null;
	private String odsTableSpace = null;
	private String odsIndexSpace = null;
	private String starTableSpace = null;
	private String starIndexSpace = null;
	private String temporaryTableSpace = null;
	private String reportUser = null;
	private String baseFolder = null;
	private String databaseName = null;

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getJdbcLocation()
	 */
	public String getJdbcLocation() throws TeamRepositoryException
	{
		return this.jdbcLocation;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setJdbcLocation(java.lang.String)
	 */
	public void setJdbcLocation(String location) throws TeamRepositoryException
	{
		// Setters store "" for null, so these getters return null only before their setter is
		// first called.
		if (location == null)
			location = "";
		this.jdbcLocation = location;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getWriter()
	 */
	public PrintWriter getWriter() throws TeamRepositoryException
	{
		return this.writer;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setWriter(java.io.PrintWriter)
	 */
	public void setWriter(PrintWriter writer) throws TeamRepositoryException
	{
		this.writer = writer;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setWriteOptions(java.util.Map)
	 */
	public void setWriteOptions(Map<String, String> options)
			throws TeamRepositoryException
	{
		this.writeOptions = options;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getWriteOptions()
	 */
	public Map<String, String> getWriteOptions() throws TeamRepositoryException
	{
		return writeOptions;
	}

	/**
	 * Safely gets the given option from the write options map.
	 * If the write options map is null, this method guards against
	 * an NPE and returns null.
	 *
	 * @param optionKey The key of the option to retrieve.
	 * @return The value of the option in the write options map, or null if the
	 * write options map is null (or the option is not set).
	 */
	protected String safeGetWriteOption(String optionKey)
	{
		return (this.writeOptions != null) ?
				this.writeOptions.get(optionKey) : null;
	}

	/**
	 * Safely checks if the given option has been set in the write options map.
	 * If the write options map is null, this method returns false.
	 *
	 * @param optionKey The key of the option to check.
	 * @return True if the write options map is not null and the option has
	 * been set; false otherwise.
	 */
	protected boolean safeIsOptionSpecified(String optionKey)
	{
		return ((this.writeOptions != null)
				? this.writeOptions.containsKey(optionKey)
				: false);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getSchemaPrefix()
	 */
	public String getSchemaPrefix() throws TeamRepositoryException
	{
		return this.schemaPrefix;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setSchemaPrefix(java.lang.String)
	 */
	public void setSchemaPrefix(String prefix) throws TeamRepositoryException
	{
		if (prefix == null)
			prefix = "";
		this.schemaPrefix = prefix;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getOdsTableSpaceName()
	 */
	public String getOdsTableSpaceName() throws TeamRepositoryException
	{
		return this.odsTableSpace;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setOdsTableSpaceName(java.lang.String)
	 */
	public void setOdsTableSpaceName(String name) throws TeamRepositoryException
	{
		if (name == null)
			name = "";
		this.odsTableSpace = name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getOdsIndexSpaceName()
	 */
	public String getOdsIndexSpaceName() throws TeamRepositoryException
	{
		return this.odsIndexSpace;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setOdsIndexSpaceName(java.lang.String)
	 */
	public void setOdsIndexSpaceName(String name)
			throws TeamRepositoryException
	{
		if (name == null)
			name = "";
		this.odsIndexSpace = name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getStarTableSpaceName()
	 */
	public String getStarTableSpaceName() throws TeamRepositoryException
	{
		return this.starTableSpace;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setStarTableSpaceName(java.lang.String)
	 */
	public void setStarTableSpaceName(String name)
			throws TeamRepositoryException
	{
		if (name == null)
			name = "";
		this.starTableSpace = name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getStarIndexSpaceName()
	 */
	public String getStarIndexSpaceName() throws TeamRepositoryException
	{
		return this.starIndexSpace;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setStarIndexSpaceName(java.lang.String)
	 */
	public void setStarIndexSpaceName(String name)
			throws TeamRepositoryException
	{
		if (name == null)
			name = "";
		this.starIndexSpace = name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getTemporaryTableSpaceName()
	 */
	public String getTemporaryTableSpaceName()
			throws TeamRepositoryException
	{
		return this.temporaryTableSpace;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setTemporaryTableSpaceName(java.lang.String)
	 */
	public void setTemporaryTableSpaceName(String name)
			throws TeamRepositoryException
	{
		if (name == null)
			name = "";
		this.temporaryTableSpace = name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getReportUser()
	 */
	public String getReportUser() throws TeamRepositoryException
	{
		return this.reportUser;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setReportUser(java.lang.String)
	 */
	public void setReportUser(String reportUser)
			throws TeamRepositoryException
	{
		if (reportUser == null)
			reportUser = "";
		this.reportUser = reportUser;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getBaseFolder()
	 */
	public String getBaseFolder() throws TeamRepositoryException
	{
		return this.baseFolder;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setBaseFolder(java.lang.String)
	 */
	public void setBaseFolder(String baseFolder)
			throws TeamRepositoryException
	{
		if (baseFolder == null)
			baseFolder = "";
		// Whitespace and one trailing slash or backslash are removed: " C:\dw\ " becomes "C:\dw",
		// but "a//" becomes "a/".
		baseFolder = baseFolder.trim();
		if (baseFolder.endsWith("\\") ||
				baseFolder.endsWith("/"))
			baseFolder = baseFolder.substring(0, baseFolder.length() - 1);
		this.baseFolder = baseFolder;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getDatabaseName()
	 */
	public String getDatabaseName() throws TeamRepositoryException
	{
		return this.databaseName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#setDatabaseName(java.lang.String)
	 */
	public void setDatabaseName(String databaseName)
			throws TeamRepositoryException
	{
		if (databaseName == null)
			databaseName = "";
		this.databaseName = databaseName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getStringLiteral(java.lang.String)
	 */
	public String getStringLiteral(String str) throws TeamRepositoryException
	{
		return "'" + str.replace("'", "''") + "'";
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getDateLiteral(java.sql.Date)
	 */
	public String getDateLiteral(Date date) throws TeamRepositoryException
	{
		// java.sql.Date prints as yyyy-mm-dd.
		return "'" + date + "'";
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#updateStatistics(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	public void updateStatistics(Connection connection, String schemaName, String tableName)
			throws TeamRepositoryException
	{
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.datawarehouse.service.IDataWarehouseDbProvider#getSeparator()
	 */
	public String getSeparator() throws TeamRepositoryException
	{
		// The default separator drives how internalExecuteSql splits statements and what writeSql
		// appends.
		return ";";
	}

	/**
	 * Executes the SQL found in the file. 
	 * @param conn the connection, which will not be auto-committed.
	 * @param pluginId the plugin ID, for locating the path.
	 * @param path the path to read.
	 * @throws TeamRepositoryException
	 */
	protected void executeSql(Connection conn, String pluginId, String path)
			throws TeamRepositoryException
	{
		// Auto-commit is off and nothing is ignored, so the first failure rolls back every
		// statement already run from this file.
		internalExecuteSql(conn, pluginId, path, false, false, false, false);
	}

	/**
	 * Executes the SQL found in the file, ignoring any errors. 
	 * @param conn the connection, which WILL BE auto-committed.
	 * @param pluginId the plugin ID, for locating the path.
	 * @param path the path to read.
	 * @throws TeamRepositoryException
	 */
	protected void executeSqlIgnoringErrors(Connection conn, String pluginId, String path)
			throws TeamRepositoryException
	{
		// Auto-commit is on and every error is only logged, so each successful statement stays
		// applied regardless of later failures.
		internalExecuteSql(conn, pluginId, path, true, true, false, true);
	}

	/**
	 * Executes the SQL found in the file, ignoring any errors caused by
	 * GRANT statements or user management (as creating the report
	 * user statements).
	 *
	 * @param conn the connection, which WILL BE auto-committed.
	 * @param pluginId the plugin ID, for locating the path.
	 * @param path the path to read.
	 * @throws TeamRepositoryException
	 */
	protected void executeSqlIgnoringGrantAndUserErrors(Connection conn,
			String pluginId, String path) throws TeamRepositoryException
	{
		internalExecuteSql(conn, pluginId, path, false, true, false, true);
	}

	/**
	 * Executes the SQL found in the file, ignoring any errors caused by
	 * GRANT statements, user management, and creating or altering tables
	 * and creating unique indexes.
	 *
	 * @param conn the connection, which WILL BE auto-committed.
	 * @param pluginId the plugin ID, for locating the path.
	 * @param path the path to read.
	 * @throws TeamRepositoryException
	 */
	protected void executeSqlIgnoringGrantUserAndCreationErrors(Connection conn,
			String pluginId, String path) throws TeamRepositoryException
	{
		internalExecuteSql(conn, pluginId, path, false, true, true, true);
	}

	/**
	 * Can be used by providers to modify the SQL prior to execution, or return
	 * null to indicate there are no statements that should be run.
	 *
	 * By default, the input string is returned.  If overridden,
	 * the implementation should log any SQL converted as part of an INFO call.
	 *
	 * @param sql The SQL that is about to be run.
	 * @return null to indicate there are no statements to run; otherwise echo
	 * back what was input, typically modifying the SQL.  This is useful for
	 * changing vendor-specific SQL when other providers don't need to worry
	 * about it.
	 */
	protected String preProcessSql(String sql) throws TeamRepositoryException
	{
		return sql;
	}

	/**
	 * Similar to {@link #preProcessSql(String)}, this method allows an SQL
	 * statement to be postprocessed.  Note that the statements read in for
	 * postprocessing do not have any start or end whitespace.
	 *
	 * By default, the input string is returned.  If overridden,
	 * the implementation should log any SQL converted as part of an INFO call.
	 *
	 * @param sql The sql that is about the run.
	 * @return the SQL to run, typically modified from what was input.
	 */
	protected String postProcessSql(String sql) throws TeamRepositoryException
	{
		return sql;
	}

	/**
	 * Executes the statement.  The SQL has already been passed through
	 * {@link #preProcessSql(String)} and {@link #postProcessSql(String)}.
	 *
	 * By default, the given SQL is written to the writer OR executed "as is".
	 * If the writer is not null, this method will always assume the SQL has
	 * already run.
	 *
	 * @param statement
	 * @param sql
	 * @throws SQLException, TeamRepositoryException
	 */
	protected void executeStatement(Statement statement,
			String sql) throws SQLException, TeamRepositoryException
	{
		// With a writer set, SQL is written and never executed. With no writer and a null
		// statement nothing happens.
		if (writeSql(sql) == false)
		{
			if (statement != null)
				statement.execute(sql);
		}
	}

	/**
	 * If the writer hasn't been set, returns false and makes no other
	 * actions.
	 *
	 * If the writer has been set, writes the SQL to it along with the
	 * statement separator and returns true.
	 *
	 * This method is <code>protected</code> to allow overriding by subclasses.  This can be useful
	 * for logging.
	 *
	 * @param sql the SQL to write.
	 * @return Returns true if the statement(s) would have been written to the writer.
	 * @throws TeamRepositoryException
	 */
	protected boolean writeSql(String sql)
			throws TeamRepositoryException
	{
		if (this.writer == null)
			return false;

		writer.print(sql);
		String separator = getSeparator();
		// A separator longer than one character goes on its own line; a single-character one
		// directly follows the SQL. Each statement is followed by a blank line.
		if (separator.length() > 1)
			writer.println();
		writer.println(separator);
		writer.println();
		return true;
	}

	/**
	 * Null or empty input is returned unchanged. An empty remove string also returns input
	 * unchanged, since String.replace with "" would insert add between every character. A null add
	 * deletes the matches.
	 */
	protected static String replace(String input, String remove, String add)
	{
		if (input == null || input.length() == 0)
			return input;
		if (remove == null || remove.length() ==0)
			return input;
		if (add == null)
			add = "";
		return input.replace(remove, add);
	}

	/**
	 * Executes the SQL found in the file.
	 * @param conn the connection, which will not be auto-committed unless autoCommit is true.
	 * @param pluginId the plugin ID, for locating the path.
	 * @param path the path to read.
	 * @param ignoreErrors if set to false, throws any exception that occurs during processing.
	 * If true, logs INFO any exceptions received.
	 * @param ignoreGrantUserErrors if true, logs INFO any exceptions that occur during statements containing GRANT SELECT, GRANT CONNECT or ALTER USER.
	 * @param ignoreCreationErrors if true, logs INFO any exceptions that occur during table creation or altering, or unique index creation.
	 * @param autoCommit the value to set on the connection while the statements run.
	 * The original setting is restored when this method completes.
	 * @throws TeamRepositoryException
	 */
	private void internalExecuteSql(Connection conn, String pluginId, String path, boolean ignoreErrors,
			boolean ignoreGrantUserErrors, boolean ignoreCreationErrors, boolean autoCommit)
			throws TeamRepositoryException
	{
		URL url = FileLocator.find(pluginId, new Path(path));
		if (url == null)
			throw new TeamRepositoryException("Path not found: " + path);

		InputStream is = null;
		try
		{
			is = url.openStream();
			// The script is decoded with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String separator = getSeparator();

			String lineRead = null;
			String statementString = null;
			StringBuffer statement = new StringBuffer();

			while( (lineRead = reader.readLine()) != null)
			{
				// Tabs become spaces so the tokenizer, which splits only on spaces, separates
				// tab-delimited words.
				lineRead = replace(lineRead, "\t", " ").trim();

				//Ignore comments and empty lines
				if (lineRead.length() == 0 || lineRead.startsWith("--") || lineRead.startsWith("/"))
					continue;

				// Locale.ENGLISH keeps the keyword checks below independent of the default locale.
				// Whole lines starting with these words are dropped, not single statements.
				String testString = lineRead.toUpperCase(Locale.ENGLISH);
				//Ignore commit, connect and other Oracle statements that must be removed.
				if (testString.startsWith("COMMIT") ||
						testString.startsWith("CONNECT") ||
						testString.startsWith("SET SERVEROUTPUT") ||
						testString.startsWith("DBMS_OUTPUT"))
					continue;

				if (lineRead.equalsIgnoreCase(separator))
				{
					lineRead = separator;  //Set to separator in case of case issues!
				} else if (separator.length() == 1){
					// A single-character separator is padded with spaces so it becomes its own
					// token; "DROP TABLE X;" becomes "DROP TABLE X ;". A longer separator is
					// matched only when it is already a whole space-delimited word.
					lineRead = replace(lineRead, separator, " " + separator + " ").trim();
				}

				// Plain, case-sensitive substring replacement, so any longer word containing
				// RPTUSER or REPUSER changes too. A null report user makes replace() delete the
				// placeholder.
				lineRead = replace(lineRead, "RPTUSER", getReportUser());
				lineRead = replace(lineRead, "REPUSER", getReportUser());

				// Lines are joined with one space, so the whole file is a single string before any
				// statement is split. Runs of spaces, including inside quoted text, collapse to
				// one when tokenized below.
				if (statement.length() > 0)
					statement.append(" ");
				statement.append(lineRead);

			}

			// The caller's auto-commit value is restored in the finally below even when a
			// statement fails. Without a connection only the writer receives SQL.
			boolean origAutoCommit = (conn == null) ? false : conn.getAutoCommit();

			try
			{
				if (conn != null)
					conn.setAutoCommit(autoCommit);

				StringTokenizer token = new StringTokenizer(statement.toString(), " ");
				statement = new StringBuffer();
				// len counts characters since the last inserted newline. Past 1024 the next word
				// starts a new line: after 1020 characters plus " " and a 10-character word, len
				// is 1031, so the following word gets '\n' instead of ' '.
				int len = 0;
				int begin = 0;
				// begin counts BEGIN and THEN minus END, and declaration counts DECLARE blocks
				// whose BEGIN has not been read yet. While either is above zero, a
				// single-character separator is kept as ordinary text, so a procedure body with
				// inner ";" statements stays one statement.
				int declaration = 0;
				boolean isMerge = false;
				boolean inLoop = false;
				while(token.hasMoreTokens())
				{
					String word = token.nextToken().trim();

					//This logic is to handle the end of each statement.
					//A separator of more than one character always ends the
					//statement.  A single-character separator can also appear
					//inside a procedure body, so it only ends the statement
					//once a MERGE has been located or no BEGIN/THEN or
					//DECLARE block is still open.
					if (word.equalsIgnoreCase(separator))
					{
						// A MERGE ends at its first separator because its WHEN ... THEN clauses
						// raise begin with no matching END.
						if ((separator.length() > 1) ||
								(isMerge) ||
								((begin == 0) && (declaration == 0)))
						{
							begin = 0;
							declaration = 0;
							isMerge = false;
							inLoop = false;

							statementString = statement.toString();

							statement = new StringBuffer();
							len = 0;

							statementString = statementString.trim();

							if (statementString.length() == 0)
								continue;

							statementString = preProcessSql(statementString);

							// A null or empty result from preProcessSql drops the statement
							// without calling postProcessSql or touching the connection.
							if (statementString == null || statementString.length() == 0)
								continue;

							statementString = postProcessSql(statementString);

							Statement sqlStatement = (conn == null) ? null : conn.createStatement();

							try
							{
								executeStatement(sqlStatement, statementString);
							}
							catch(Exception e)
							{
								// continue skips to the next token, but the finally below still
								// closes the statement.
								if (ignoreErrors)
								{
									getLog().info(e.getMessage() + " - " + statementString);
									continue;
								}

								// Case-sensitive match on the processed SQL, so lowercase "grant
								// select" is not exempt.
								if (ignoreGrantUserErrors && ((statementString.indexOf("GRANT SELECT") != -1) ||
										(statementString.indexOf("GRANT CONNECT") != -1) ||
										(statementString.indexOf("ALTER USER") != -1)))
								{
									getLog().info(e.getMessage() + " - " + statementString);
									continue;
								}

								if (ignoreCreationErrors && ((statementString.indexOf("CREATE TABLE") != -1) ||
										(statementString.indexOf("ALTER TABLE") != -1) ||
										(statementString.indexOf("CREATE UNIQUE INDEX") != -1)))
								{
									getLog().info(e.getMessage() + " - " + statementString);
									continue;
								}

								// Closed here before rollback and rethrow; the finally then sees
								// null and does not close it twice.
								if (sqlStatement != null)
								{
									sqlStatement.close();
									sqlStatement = null;
								}
								// Rollback happens only when this method ran with auto-commit off.
								// With auto-commit on, statements that already succeeded stay
								// applied.
								if (!autoCommit && conn != null)
									conn.rollback();
								if (e instanceof TeamRepositoryException)
									throw (TeamRepositoryException)e;
								throw new TeamRepositoryException(statementString, e);
							}
							finally
							{
								if (sqlStatement != null)
								{
									sqlStatement.close();
									sqlStatement = null;
								}
							}
						} else {
							//Not ready to submit the entire statement
							//Update the buffer and continue!
							if (statement.length() > 0)
							{
								if (len > 1024)
								{
									statement.append('\n');
									len = 0;
								} else {
									statement.append(' ');
									len++;
								}
							}
							statement.append(word);
							len += word.length();
						}
						continue;
					}

					if (statement.length() > 0)
					{
						if (len > 1024)
						{
							statement.append('\n');
							len = 0;
						} else {
							statement.append(' ');
							len++;
						}
					}
					statement.append(word);
					len += word.length();

					if (word.equalsIgnoreCase("BEGIN"))
					{
						begin++;
						if (declaration > 0)
							declaration--;
					} else if (word.equalsIgnoreCase("THEN")) {
						begin++;
					} else if (word.equalsIgnoreCase("END")) {
						if (!inLoop)
							begin--;
					} else if (word.equalsIgnoreCase("DECLARE")) {
						declaration++;
					} else if (word.equalsIgnoreCase("MERGE")) {
						isMerge = true;
					} else if (word.equalsIgnoreCase("LOOP")) {
						// LOOP toggles inLoop, so the END of "END LOOP" does not lower begin; the
						// second LOOP word then clears the flag. IF ... THEN raises begin and END
						// IF lowers it, which keeps the two balanced.
						inLoop = !inLoop;
					}
				}
				// Text after the last closing separator, or a block left open, is reported rather
				// than dropped. The commit below is then skipped, though auto-commit is still
				// restored.
				if (statement.length() > 0)
					throw new TeamRepositoryException(statement.toString() + " is incomplete");

				// Committed before auto-commit is restored, since JDBC refuses a commit in
				// auto-commit mode.
				if (!autoCommit && conn != null)
					conn.commit();
			} finally {
				if (conn != null)
					conn.setAutoCommit(origAutoCommit);
			}

			// Written COMMIT only for single-character separators; it is written even when errors
			// were ignored.
			if (this.writer != null && separator.length() == 1)
			{
				writer.print("COMMIT");
				writer.println(separator);
				writer.println();
			}
		}
		catch (Exception e)
		{
			// TeamRepositoryException passes through unchanged; I/O and SQL exceptions are wrapped
			// once.
			if (e instanceof TeamRepositoryException)
				throw (TeamRepositoryException)e;
			throw new TeamRepositoryException(e);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					//We are at the end of processing!
				}
			}
		}
	}

	public void performAdditionalCreationSteps(Connection conn)
			throws TeamRepositoryException
	{
		//By default, there is nothing to do
	}

	public void performAdditionalMigrateSteps(Connection conn)
			throws TeamRepositoryException
	{
		//By default, there is nothing to do
	}
}
