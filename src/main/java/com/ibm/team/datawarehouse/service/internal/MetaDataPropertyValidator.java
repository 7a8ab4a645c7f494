/*
 * Validates configuration properties for the data warehouse service and for its remote snapshot
 * task, returning a map from property name to an ERROR status for each property that fails.
 * validateProperties picks one group by the keys present, and the group method calls one checker
 * per property. Each checker returns either an empty map or a single-entry map keyed by its own
 * property, and the group method merges these, so an empty result means every checked property
 * passed.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repository.service.AbstractConfigurationPropertyValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MetaDataPropertyValidator extends AbstractConfigurationPropertyValidator {

	private static final String PROPERTY_SNAPSHOT_TIME = "snapshot.time"; //$NON-NLS-1$

	private static final String PROPERTY_DATAWAREHOUSE_PROVIDER = "datawarehouse.provider"; //$NON-NLS-1$

	private static final String PROPERTY_REPORTING_DATA_SOURCE = "reporting.data.source"; //$NON-NLS-1$

	private static final String PROPERTY_AUTH_TYPE = "auth.type"; //$NON-NLS-1$

	private static final String PROPERTY_FIXED_DELAY = "RemoteSnapshotManagerTask.fixedDelay"; //$NON-NLS-1$

	private static final String REMOTE_DATAWAREHOUSE_PROVIDER = "remote"; //$NON-NLS-1$
	private static final String LOCAL_DATAWAREHOUSE_PROVIDER = "local"; //$NON-NLS-1$

	private static final String OAUTH_AUTH_TYPE = "oauth"; //$NON-NLS-1$

	private static final String FORM_AUTH_TYPE = "form"; //$NON-NLS-1$

	private static final String BASIC_AUTH_TYPE = "basic"; //$NON-NLS-1$

	private static final String JTS_AUTH_TYPE = "jts"; //$NON-NLS-1$

	private static final String AUTOMATIC_DATA_SOURCE = "automatic"; //$NON-NLS-1$

	private static final String REMOTE_DATA_SOURCE = "remote"; //$NON-NLS-1$

	private static final String LOCAL_DATA_SOURCE = "local"; //$NON-NLS-1$

	@Override
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast, Map<String, Object> services) {
		// The services map is not consulted; the result depends only on the properties map.
		return validateProperties(properties, fast);
	}

	@Override
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
		// The provider key takes precedence: when both it and the fixed-delay key are present,
		// only the data warehouse group is checked and the delay is ignored.
		if (properties.containsKey(PROPERTY_DATAWAREHOUSE_PROVIDER)) {
			return validateInternalDataWarehouseService(properties, fast);
		}

		if (properties.containsKey(PROPERTY_FIXED_DELAY)) {
			return validateRemoteSnapshotManagerTask(properties, fast);
		}

		// Properties belonging to neither group produce an empty map, which reads as no errors.
		return new HashMap<String, IStatus>();
	}

	/**
	 * All four checks run regardless of earlier failures, so one call can report up to four
	 * errors, one per property key; putAll never overwrites because each checker uses a different
	 * key. The fast flag does not change which checks run.
	 */
	private Map<String, IStatus> validateInternalDataWarehouseService(Map<String, Object> properties, boolean fast) {
		Map<String, IStatus> status = new HashMap<String, IStatus>();

		String dbProvider = (String) properties.get(PROPERTY_DATAWAREHOUSE_PROVIDER);
		status.putAll(validateDataWarehouseProvider(dbProvider));

		String snapshotTime = (String) properties.get(PROPERTY_SNAPSHOT_TIME);
		status.putAll(validateSnapshotTime(snapshotTime));

		String authType = (String) properties.get(PROPERTY_AUTH_TYPE);
		status.putAll(validateAuthType(authType));

		String dataSource = (String) properties.get(PROPERTY_REPORTING_DATA_SOURCE);
		status.putAll(validateDataSource(dataSource));

		return status;
	}

	private Map<String, IStatus> validateRemoteSnapshotManagerTask(Map<String, Object> properties, boolean fast) {
		Map<String, IStatus> status = new HashMap<String, IStatus>();

		// The value is unboxed from a Long, so the property has to be stored as a Long rather than
		// a string; 0 or -5 yields the single error below, while 1 passes.
		long fixedDelay = (Long) properties.get(PROPERTY_FIXED_DELAY);
		if (fixedDelay < 1) {
			return Collections.singletonMap(PROPERTY_FIXED_DELAY, createError(Messages.getString("EtlPropertyValidator.fixedDelayGreaterThanZero"))); //$NON-NLS-1$
		}

		return status;
	}

	/**
	 * Every error carries ERROR severity and the service's plug-in id, with the localized message
	 * as its text.
	 */
	private IStatus createError(String message) {
		return new Status(IStatus.ERROR, "com.ibm.team.datawarehouse.service", message); //$NON-NLS-1$
	}

	private Map<String, IStatus> validateDataWarehouseProvider(String dbProvider) {
		Map<String, IStatus> status = new HashMap<String, IStatus>();

		// Blank values such as "   " are reported as not set rather than invalid.
		if ((dbProvider == null) || (dbProvider.trim().length() == 0)) {
			return Collections.singletonMap(PROPERTY_DATAWAREHOUSE_PROVIDER, createError(Messages.getString("EtlPropertyValidator.dataWarehouseProviderNotSet"))); //$NON-NLS-1$
		}

		// Matching ignores case but not surrounding spaces, so "Remote" passes while " remote" is
		// rejected as invalid.
		if ((dbProvider.compareToIgnoreCase(REMOTE_DATAWAREHOUSE_PROVIDER) != 0) && (dbProvider.compareToIgnoreCase(LOCAL_DATAWAREHOUSE_PROVIDER) != 0)) {
			return Collections.singletonMap(PROPERTY_DATAWAREHOUSE_PROVIDER, createError(Messages.getString("EtlPropertyValidator.dataWarehouseProviderInvalid"))); //$NON-NLS-1$
		}

		return status;
	}

	private Map<String, IStatus> validateAuthType(String authType) {
		Map<String, IStatus> status = new HashMap<String, IStatus>();

		if ((authType == null) || (authType.trim().length() == 0)) {
			return Collections.singletonMap(PROPERTY_AUTH_TYPE, createError(Messages.getString("EtlPropertyValidator.authTypeNotSet"))); //$NON-NLS-1$
		}

		// Accepted values are oauth, form, basic and jts, in any letter case.
		if ((authType.compareToIgnoreCase(OAUTH_AUTH_TYPE) != 0) && (authType.compareToIgnoreCase(FORM_AUTH_TYPE) != 0) && (authType.compareToIgnoreCase(BASIC_AUTH_TYPE) != 0)
				&& (authType.compareToIgnoreCase(JTS_AUTH_TYPE) != 0)) {
			return Collections.singletonMap(PROPERTY_AUTH_TYPE, createError(Messages.getString("EtlPropertyValidator.authTypeInvalid"))); //$NON-NLS-1$
		}

		return status;
	}

	private Map<String, IStatus> validateDataSource(String dataSource) {
		Map<String, IStatus> status = new HashMap<String, IStatus>();

		if ((dataSource == null) || (dataSource.trim().length() == 0)) {
			return Collections.singletonMap(PROPERTY_REPORTING_DATA_SOURCE, createError(Messages.getString("EtlPropertyValidator.dataSourceNotSet"))); //$NON-NLS-1$
		}

		// Accepted values are automatic, local and remote, compared without regard to case.
		if ((dataSource.compareToIgnoreCase(AUTOMATIC_DATA_SOURCE) != 0) && (dataSource.compareToIgnoreCase(LOCAL_DATA_SOURCE) != 0)
				&& (dataSource.compareToIgnoreCase(REMOTE_DATA_SOURCE) != 0)) {
			return Collections.singletonMap(PROPERTY_REPORTING_DATA_SOURCE, createError(Messages.getString("EtlPropertyValidator.dataSourceInvalid"))); //$NON-NLS-1$
		}

		return status;
	}

	private Map<String, IStatus> validateSnapshotTime(String snapshotTime) {
		Map<String, IStatus> status = new HashMap<String, IStatus>();

		// Unlike the other checks this one does not trim, so an all-space value falls through to
		// parsing and is reported invalid rather than not set.
		if ((snapshotTime == null) || (snapshotTime.length() == 0)) {
			return Collections.singletonMap(PROPERTY_SNAPSHOT_TIME, createError(Messages.getString("EtlPropertyValidator.snapshotTimeNotSet"))); //$NON-NLS-1$
		}

		int time = -1;
		try {
			// parseInt rejects surrounding spaces and decimals, so " 5" and "5.5" both give the
			// invalid error.
			time = Integer.parseInt(snapshotTime);
		} catch (NumberFormatException e) {
			return Collections.singletonMap(PROPERTY_SNAPSHOT_TIME, createError(Messages.getString("EtlPropertyValidator.snapshotTimeInvalid"))); //$NON-NLS-1$
		}

		// Only whole numbers from 1 to 24 inclusive pass; 0 and 25 both fail with the same message
		// used for unparsable text.
		if (time < 1 || time > 24) {
			return Collections.singletonMap(PROPERTY_SNAPSHOT_TIME, createError(Messages.getString("EtlPropertyValidator.snapshotTimeInvalid"))); //$NON-NLS-1$
		}

		return status;
	}
}
