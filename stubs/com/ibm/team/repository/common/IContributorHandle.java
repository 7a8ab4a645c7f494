// Stand-in for the team server's API: a reference to a contributor (user).
package com.ibm.team.repository.common;

/**
 * Handle of a contributor.
 */
public interface IContributorHandle extends IItemHandle {
}
