// Stand-in for the team server's API: base of project-move data handlers.
package com.ibm.team.projectmove.handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

/**
 * Moves a component's data of project areas from one server to another: export on the source,
 * import on the target, delete on the source.
 */
public abstract class AbstractProjectMoveDataHandler {

    /**
     * Called before the move starts.
     *
     * @return OK to go on
     */
    public IStatus preProjectMove() throws TeamRepositoryException {
        return Status.OK_STATUS;
    }

    /**
     * Writes the data of the project areas to the stream.
     *
     * @return a value the move records with the data (may be null)
     */
    public abstract String exportData(List<IItemHandle> projectAreas, OutputStream out, String commonMetaDataPropertyName) throws TeamRepositoryException;

    /**
     * Reads data written by {@link #exportData}.
     */
    public abstract void importData(InputStream in) throws TeamRepositoryException;

    /**
     * Deletes the data of the project areas.
     */
    public abstract void deleteData(List<IItemHandle> projectAreas) throws TeamRepositoryException;

    /**
     * @return the registered implementation of the service interface, or null
     */
    protected <T> T getService(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }
}
