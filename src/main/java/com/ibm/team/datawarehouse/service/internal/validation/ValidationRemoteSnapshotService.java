/*
 * Remote snapshot service for validation. Whether it can run follows the enabled setting. It
 * reports no XDC ids or resource categories, ranks at the lowest precedence and belongs to one
 * fixed resource group.
 */
package com.ibm.team.datawarehouse.service.internal.validation;

import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.etl.AbstractRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.validation.IValidationRemoteSnapshotService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collections;
import java.util.List;

public class ValidationRemoteSnapshotService extends AbstractRemoteSnapshotService implements IValidationRemoteSnapshotService {

	public boolean canRun() {
		try {
			// If reading the enabled state throws, canRun reports false instead of passing the
			// exception on.
			return isEnabled();
	    } catch (TeamRepositoryException e) {
	      return false;
	    }
	}

	public boolean isConfigurable() {
	    return false;
	}

    public boolean pingConnection() {
    	// Always reports the connection as reachable without contacting anything.
    	return true;
    }

	@Override
	protected String[] getXDCIds() {
		return new String[0];
	}

	@Override
	protected String[] getResourceCategories() {
		return new String[0];
	}

	@Override
	public IRemoteSnapshotService.Precedence getPrecedence() {
		return IRemoteSnapshotService.Precedence.lowest;
	}

	@Override
	public List<String> getResourceGroupIds() {
		return Collections.singletonList("_UhSf0Vh4EeOGh4tRo_PP7g");
	}

}
