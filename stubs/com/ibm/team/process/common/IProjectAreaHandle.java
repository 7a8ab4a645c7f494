// Stand-in for the team server's API: a reference to a project area.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * Handle of a project area.
 */
public interface IProjectAreaHandle extends IItemHandle {
}
