// Stand-in for the team server's API: the team-area tree of a project area.
package com.ibm.team.process.common;

import java.util.Collection;

/**
 * The team-area tree of a project area; the collections hold ITeamAreaHandle elements.
 */
public interface ITeamAreaHierarchy {

    /**
     * @return the top-level team areas
     */
    Collection getRoots();

    /**
     * @return the direct children of the team area
     */
    Collection getChildren(ITeamAreaHandle teamArea);
}
