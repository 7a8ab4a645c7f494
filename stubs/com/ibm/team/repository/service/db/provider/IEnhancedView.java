// Stand-in for the team server's API: database view with a logical name.
package com.ibm.team.repository.service.db.provider;

/** A view that also has a logical name. */
public interface IEnhancedView extends IView {

    String getLogicalName();
}
