// Stand-in for the team server's API: marker of modelled REST services.
package com.ibm.team.repository.common.transport;

/**
 * Marks a service interface whose methods are served as REST operations.
 */
public interface ITeamModelledRestService {
}
