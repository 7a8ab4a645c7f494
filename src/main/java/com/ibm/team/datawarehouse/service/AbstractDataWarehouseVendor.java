package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;

import org.eclipse.core.runtime.Path;

/**
 * 
 * Abstract class that contains some commonly used methods for an IDataWarehouseVendor
 * 
 * This class is intended to be subclassed by clients.
 *
 */
public abstract class AbstractDataWarehouseVendor extends AbstractService implements IDataWarehouseVendor {

	/**
	 * All string settings start as null, and each setter maps null to "", so a getter returns null
	 * only until its setter has been called.
	 */
	private String jdbcLocation = null;
	private String reportUser = null;
	private String baseFolder = null;
	private boolean automaticSetup = false;
	private boolean odsExists = false;
	private boolean calmExists = false;
	
	public AbstractDataWarehouseVendor() {
	}

	public String getJdbcLocation() throws TeamRepositoryException{
		return jdbcLocation;
	}

	public void setJdbcLocation(String jdbcLocation) throws TeamRepositoryException{
		if (jdbcLocation == null) jdbcLocation = ""; //$NON-NLS-1$
		this.jdbcLocation = jdbcLocation;
	}

	public String getReportUser() throws TeamRepositoryException{
		return reportUser;
	}

	public void setReportUser(String reportUser) throws TeamRepositoryException{
		if (reportUser == null) reportUser = ""; //$NON-NLS-1$
		this.reportUser = reportUser;
	}

	public String getBaseFolder() throws TeamRepositoryException{
		return baseFolder;
	}

	/**
	 * Trims the value and drops at most one trailing slash or backslash, so " C:\dw\ " becomes
	 * "C:\dw" but "a//" becomes "a/".
	 */
	public void setBaseFolder(String baseFolder) throws TeamRepositoryException{
		if (baseFolder == null) baseFolder = ""; //$NON-NLS-1$
		baseFolder = baseFolder.trim();
		if(baseFolder.endsWith("\\") || baseFolder.endsWith("/")){ //$NON-NLS-1$ //$NON-NLS-2$
			baseFolder = baseFolder.substring(0, baseFolder.length()-1);
		}
		this.baseFolder = baseFolder;
	}

	public boolean automaticSetup() throws TeamRepositoryException{
		return automaticSetup;
	}

	public void setAutomaticSetup(boolean automaticSetup) throws TeamRepositoryException{
		this.automaticSetup = automaticSetup;
	}

	public boolean odsExists() throws TeamRepositoryException{
		return odsExists;
	}

	public void setOdsExists(boolean odsExists) throws TeamRepositoryException{
		this.odsExists = odsExists;
	}

	public boolean calmExists() throws TeamRepositoryException{
		return calmExists;
	}

	public void setCalmExists(boolean calmExists) throws TeamRepositoryException{
		this.calmExists = calmExists;
	}

	/**
	 * Runs the script as one transaction: auto-commit is off, the first failing statement rolls
	 * back and throws, and the commit happens only after every statement succeeds.
	 */
	protected void executeSql(Connection conn, String bundleid, String path) throws TeamRepositoryException{
		internalExecuteSql(conn, bundleid, path, false, false);
	}

	/**
	 * Runs each statement in auto-commit mode; a failing statement is logged at info and the rest
	 * still run.
	 */
	protected void executeSqlIgnoringErrors(Connection conn, String bundleid, String path) throws TeamRepositoryException{
		internalExecuteSql(conn, bundleid, path, true, true);
	}

	/**
	 * Method to pre process a SQL statement before it is executed.
	 * This method can be used to change/substitute any elements of the SQL.
	 * 
	 * The default implementation of this method does nothing and just
	 * returns the sql that was passed into the method.
	 * 
	 * @param sql
	 * @return
	 * @throws TeamRepositoryException
	 */
	protected String preProcessSql(String sql) throws TeamRepositoryException{
		
		// The leading and trailing spaces have already been removed from the sql
		// statement before it is sent to the preProcessSql method.
		
		// The preProcessSql should be overwritten by the subclass (if the default implementation
		// does not work 
		
		return sql;
	}
	
	/**
	 * Receives each fragment after the hidden "; END" markers have been restored, just before it
	 * is executed.
	 */
	protected String postProcessSql(String sql) throws TeamRepositoryException{
		
		// The postProcessSql should be overwritten by the subclass (if it does not work)
		
		return sql;
	}			
	
	/**
	 * @return default separator
	 */
	protected String getSeparator(){
		// A line that equals a different separator, in any case, is turned into ";", which then
		// ends a statement.
		return ";"; //$NON-NLS-1$
	}	
	
	/**
	 * Replaces a string with another.  Cannot pass any Regular Expression to newStr.
	 * 
	 * @param str
	 * @param oldStr
	 * @param newStr
	 * @return
	 */
	protected static String replace(String str, String oldStr, String newStr){
		// Matching is literal, not regex. An empty oldStr returns str unchanged, because
		// indexOf("") always matches and the loop would never end. A null newStr deletes matches,
		// so replace("a.b.c", ".", null) gives "abc".
		if (str == null || str.length() == 0) return str;
		if (oldStr == null || oldStr.length() == 0) return str;
		if (newStr == null) newStr = ""; //$NON-NLS-1$
		
		StringBuffer result = new StringBuffer();
		int startIdx = 0;
		int idxOld = 0;
		while ((idxOld = str.indexOf(oldStr, startIdx)) >= 0)
		{
			// grab a part of str which does not include oldStr
			result.append( str.substring(startIdx, idxOld) );
			// add newStr to take place of oldStr
			result.append( newStr );

			// reset the startIdx to just after the current match, to see 
			// if there are any further matches
			startIdx = idxOld + oldStr.length();
		}
		// the final chunk will go to the end of str
		result.append( str.substring(startIdx) );
		return result.toString();
	}
	
	/**
	 * Reads the whole resource, drops blank lines, lines starting with "--" or "/", and COMMIT,
	 * CONNECT and END; lines. It joins the remaining lines with spaces and executes each
	 * ";"-delimited fragment. The connection is never closed here.
	 */
	private void internalExecuteSql(Connection conn, String bundleid, String path, boolean ignoreExceptions, boolean autocommit) throws TeamRepositoryException{
		URL url = FileLocator.find(bundleid, new Path(path));
		if (url == null)
			throw new TeamRepositoryException("Path not found: " + path); //$NON-NLS-1$

		InputStream in = null;
		try {		
			in=url.openStream();
			// InputStreamReader without a charset uses the platform default encoding.
			BufferedReader br=new BufferedReader(new InputStreamReader(in));
			String line=null;
			StringBuffer sql = new StringBuffer();
			String separator = getSeparator();
			
			while ((line=br.readLine())!=null) {
				line = line.trim();
				// Remove all comment lines
				if (line.length() == 0 || line.startsWith("--") || line.startsWith("/")) continue; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Remove the commit and connect lines from the sql
				String upperCaseLine = line.toUpperCase();
				if (upperCaseLine.startsWith("COMMIT") || upperCaseLine.startsWith("CONNECT") || upperCaseLine.startsWith("END;")) continue; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$	//$NON-NLS-4$ //$NON-NLS-5$
				if (separator .equals(";")){ //$NON-NLS-1$
					// Hides a ";" that comes right before END so the split below does not cut a
					// block before its END. For example, "x := 1; END" becomes "x := 1_XXX_ END",
					// and it is restored after the split.
					line = line.replaceAll("; END", "_XXX_ END"); //$NON-NLS-1$ //$NON-NLS-2$
					line = line.replaceAll(";END", "_XXX_END"); //$NON-NLS-1$ //$NON-NLS-2$
				}				
				else if (upperCaseLine.trim().equals(separator) ){
					line = ";"; //$NON-NLS-1$
				}
				
				// Join lines with a space so the statements do not run into each other.
				
				sql.append(' ');								
				sql.append(line);
			}
			
			Statement stmt = null;
			// Empty fragments from ";;" or trailing separators are skipped below.
			String[] sqlFrags = sql.toString().split(";");  //$NON-NLS-1$
			// The caller's auto-commit mode is restored in the finally, even when a statement
			// fails.
			boolean originalAutoCommit = conn.getAutoCommit();
			try {
				conn.setAutoCommit(autocommit);
				for(String sqlFrag : sqlFrags){
					sqlFrag = sqlFrag.trim();
					if(sqlFrag.length() == 0) continue;
					sqlFrag = preProcessSql(sqlFrag);
					if(sqlFrag == null || sqlFrag.length() == 0) continue;
					if (separator .equals(";")){  //$NON-NLS-1$
						String upperCaseFrag = sqlFrag.toUpperCase();
						// The block's own END; line was dropped while reading, so a BEGIN fragment
						// without a marker gets one. For example, "BEGIN x := 1" becomes "BEGIN x
						// := 1;END".
						if (upperCaseFrag.contains("BEGIN ") && (!upperCaseFrag.contains("_XXX_ END") && (!upperCaseFrag.contains("_XXX_END")))){  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
							sqlFrag += "_XXX_END";  //$NON-NLS-1$
						}
						sqlFrag = sqlFrag.replaceAll("_XXX_ END", "; END");  //$NON-NLS-1$//$NON-NLS-2$ 
						sqlFrag = sqlFrag.replaceAll("_XXX_END", ";END");  //$NON-NLS-1$//$NON-NLS-2$
					}				
					sqlFrag = postProcessSql(sqlFrag);
	
					stmt = conn.createStatement();
					try{
						stmt.execute(sqlFrag);
					}catch(Exception e){
						if(ignoreExceptions){
							getLog().info(e.getMessage() + " - " + sqlFrag); //$NON-NLS-1$
						}else{
							if(stmt != null){
								stmt.close();
								stmt = null;
							}
							// The rollback runs before the finally restores auto-commit, so it
							// undoes only this script's statements.
							if(!autocommit){
								conn.rollback();
							}
							throw new TeamRepositoryException(sqlFrag, e);
						}
					}finally{
						if(stmt != null){
							stmt.close();
							stmt = null;
						}
					}
				}
				// Committed before auto-commit is restored, since JDBC refuses a commit in
				// auto-commit mode.
				if(!autocommit){
					conn.commit();
				}
			}finally{
				conn.setAutoCommit(originalAutoCommit);
			}
		} catch (Exception e) {
			// TeamRepositoryException is rethrown unchanged so the failing fragment stays its
			// message; anything else is wrapped.
			if (e instanceof TeamRepositoryException)
				throw (TeamRepositoryException) e;
			throw new TeamRepositoryException(e);
		} finally {
			// Close errors are swallowed so they cannot replace the exception being thrown.
			if (in!=null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		
	}
	

}
