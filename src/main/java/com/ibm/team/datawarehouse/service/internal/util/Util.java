package com.ibm.team.datawarehouse.service.internal.util;

import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.File;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.logging.Log;

public class Util {
	
	public static final String BUNDLE_ID = "com.ibm.team.datawarehouse.service"; //$NON-NLS-1$
	
	public static final String DW_COMPOENENT_ID = "com.ibm.team.datawarehouse"; //$NON-NLS-1$
	
	/**
	 * @return Log for the data warehouse services
	 */
	public static Log getLog() {
	return LogFactory.getLog(DW_COMPOENENT_ID);
	}
	
	/**
	 * An existing path is accepted only if it is a readable, writable directory; otherwise the
	 * directory is created with its parents. Only a newly created directory is marked for deletion
	 * at JVM exit, and it is removed then only if it is empty.
	 */
	public static void ensureDirectoryExists(File dir) throws TeamRepositoryException {
		if (dir.exists()) {
			if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite())
				throw new TeamRepositoryException(Messages.getString("Util.0")); //$NON-NLS-1$
		} else {
			if (!dir.mkdirs())
				throw new TeamRepositoryException(Messages.getString("Util.0")); //$NON-NLS-1$
			dir.deleteOnExit();
		}
	}
	
	
	/**
	 * Adds quote around name or namespace
	 * @param name a single name, or a name and namespace separated by '.'
	 */
	public static String quotedName(String name) {
		if (name== null)
			return null;
		StringBuffer quotedName = new StringBuffer();
		String[] path = name.split("\\."); //$NON-NLS-1$
		boolean first = true;
		for (String segment : path) {
			if (first)
				first = false;
			else
				quotedName.append('.');
			if (!segment.startsWith("\"")) //$NON-NLS-1$
				quotedName.append('"');
			quotedName.append(segment);
			if (!segment.endsWith("\"")) //$NON-NLS-1$
				quotedName.append('"');
		}
		return quotedName.toString();
	}
	
	
	/**
	 * Ensures that the specified URL string has a trailing slash character.
	 * @param url the URL
	 * @return same URL, ensured to end with a slash
	 */
	public static String ensureTrailingSlash(String url) {
		if (url.endsWith("/")) //$NON-NLS-1$
			return url;
		return url + '/';
	}

	/**
	 * Ensures that the specified URL string has no trailing slash character.
	 * @param url the URL
	 * @return same URL, ensured to not end with a slash
	 */
	public static String ensureNoTrailingSlash(String url) {
		if (url.endsWith("/")) //$NON-NLS-1$
			return url.substring(0, url.length()-1);
		return url;
	}	
	
	
	
	
	/**
	 * Guarded by the class lock of registerRDSDriver, so the driver is registered at most once. A
	 * non-SQL failure is only logged, and a later call tries again.
	 */
	private static boolean driverAlreadyRegistered = false;
	
	public static synchronized void registerRDSDriver() throws SQLException {
      try {
	     if (!driverAlreadyRegistered) {
 			Class rdsDriverClass = Class.forName("com.ibm.rational.drivers.jdbc.xml.RDSDriver"); //$NON-NLS-1$
			Object driver = rdsDriverClass.newInstance();
			DriverManager.registerDriver( (Driver) driver );
			driverAlreadyRegistered = true;
		}
      } catch (SQLException f) {
         throw f;
      } catch (Exception e) {
         getLog().error(e.getMessage(),e);
      }
	}
        
}
