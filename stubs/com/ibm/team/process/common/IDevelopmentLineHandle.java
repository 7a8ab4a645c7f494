// Stand-in for the team server's API: a reference to a development line.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * Handle of a development line.
 */
public interface IDevelopmentLineHandle extends IItemHandle {
}
