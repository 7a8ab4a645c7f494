// Stand-in for the team server's API: this server's role and URLs.
package com.ibm.team.repository.service;

/** Describes this server: its role (JTS, standalone or application) and its URLs. */
public interface IServerDescriptionService {

    boolean isThisJazzTeamServer();

    boolean isThisStandalone();

    boolean isThisApplication();

    /** The URI of the Jazz Team Server this server belongs to. */
    String getJazzTeamServerURI();

    /** The public URI root of this server. */
    String getPublicUriRoot();
}
