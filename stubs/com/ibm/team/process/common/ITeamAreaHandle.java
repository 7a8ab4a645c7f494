// Stand-in for the team server's API: a reference to a team area.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * Handle of a team area.
 */
public interface ITeamAreaHandle extends IItemHandle {
}
