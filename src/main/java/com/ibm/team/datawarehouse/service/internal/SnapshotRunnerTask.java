/*
 * Starts remote snapshot updates after the outermost transaction ends. On success, a null state
 * refreshes all remote snapshot data; otherwise the precedence named in the first state object
 * selects a single update. A failed transaction starts nothing. Stopping asks the service to stop
 * running snapshots, and repository errors on either path are logged rather than thrown.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.internal.dto.PrecedenceDTO;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IInterruptibleAsynchronousTask;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import org.eclipse.emf.ecore.EObject;

public class SnapshotRunnerTask extends AbstractPostOutermostTransactionTask implements IInterruptibleAsynchronousTask
{
    public static String COMPONENT_ID = "com.ibm.team.datawarehouse";
    
    public static String TASK_ID = "SnapshotRunnerTask";
    
    public void stopExecuting()
    {
        try
        {
            getDatawarehouseService().stopExecutingSnapshots();
        }
        catch (TeamRepositoryException e)
        {
            getLog().error(e);
        }
    }
    
    public int shouldKillAfter()
    {
        return 1000;
    }

    public String getTaskId()
    {
        return TASK_ID;
    }

    /**
     * A failed transaction starts no update.
     */
    public void transactionFailed(EObject[] transactionalState)
    {
    }

    public void transactionSucceeded(EObject[] transactionalState, boolean wasReadOnly)
    {
        try
        {
            IInternalDataWarehouseService dataWarehouseService = getDatawarehouseService();
            if (transactionalState == null)
            {
                dataWarehouseService.updateAllRemoteSnapshotDataFromTask();
            }
            else
            {
                // The first element must be a PrecedenceDTO whose string equals a Precedence
                // constant name; otherwise valueOf throws IllegalArgumentException, which is not
                // caught here, as is a cast or index error from an empty or differently typed
                // array.
                IRemoteSnapshotService.Precedence precedence = IRemoteSnapshotService.Precedence.valueOf(((PrecedenceDTO) transactionalState[0]).getPrecedence());
                dataWarehouseService.updateRemoteSnapshotDataFromTask(precedence);
            }
        }
        catch (TeamRepositoryException e)
        {
            // Logging with the message keeps the stack trace, and nothing is rethrown to the
            // caller.
            getLog().error(e.getMessage(), e);
        }
    }
    
    private IInternalDataWarehouseService getDatawarehouseService()
    {
    	return getService(IInternalDataWarehouseService.class);
    }

}
