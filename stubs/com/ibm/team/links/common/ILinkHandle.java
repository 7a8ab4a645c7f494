// Stand-in for the team server's API: a reference to a link.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * Handle of a link.
 */
public interface ILinkHandle extends IItemHandle {
}
