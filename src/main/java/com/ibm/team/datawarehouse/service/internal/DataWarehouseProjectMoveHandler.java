/*
 * Ties the data warehouse service into project moves. Before a move it waits until no snapshot
 * data update is running. Export, import and delete each hand the project area handles straight to
 * the internal data warehouse service, turning the list into an array first.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.projectmove.handler.AbstractProjectMoveDataHandler;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DataWarehouseProjectMoveHandler extends AbstractProjectMoveDataHandler
{

    @Override
    public IStatus preProjectMove() throws TeamRepositoryException
    {
    	// poll DW service until data collection ends
    	while (getDataWarehouseService().isSnapshotDataUpdateInProgress())
    	{
	    	try
			{
	    		// Polls once a second with no upper limit, so the move waits for as long as the
	    		// service reports an update in progress.
	    		Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// the move does not go on while data collection may still run
				Thread.currentThread().interrupt();
				return Status.CANCEL_STATUS;
			}
    	}
    	// Reached only once the service reports no update running; the parent's own pre-move
    	// result is then returned.
    	return super.preProjectMove();
    }
    
    public String exportData(List<com.ibm.team.repository.common.IItemHandle> projectAreas, OutputStream out, String commonMetaDataPropertyName) throws TeamRepositoryException
    {
        // The array is sized from the list, so an empty list passes a zero-length array; the
        // service's return value is passed back unchanged.
        return getDataWarehouseService().exportAllProjectDataToStream(projectAreas.toArray(new IItemHandle[projectAreas.size()]), out, commonMetaDataPropertyName);
    }

    public void importData(InputStream in) throws TeamRepositoryException
    {
        getDataWarehouseService().importProjectDataFromStream(in);
    }

    public void deleteData(List<com.ibm.team.repository.common.IItemHandle> projectAreas) throws TeamRepositoryException
    {
        getDataWarehouseService().deleteAllProjectData(projectAreas.toArray(new IItemHandle[projectAreas.size()]));
    }

    /**
     * Looked up on each call rather than cached, so every method uses whatever instance getService
     * returns at that moment.
     */
    private IInternalDataWarehouseService getDataWarehouseService()
    {
        return getService(IInternalDataWarehouseService.class);
    }

}
