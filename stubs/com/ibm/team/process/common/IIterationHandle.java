// Stand-in for the team server's API: a reference to an iteration.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * Handle of an iteration.
 */
public interface IIterationHandle extends IItemHandle {
}
