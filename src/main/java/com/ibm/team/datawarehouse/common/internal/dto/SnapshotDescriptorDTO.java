package com.ibm.team.datawarehouse.common.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * Describes one snapshot to clients: its name and, for a remote snapshot, its configuration and state.
 */
public interface SnapshotDescriptorDTO extends EObject {

    String getName();

    void setName(String name);

    String getDisplayName();

    void setDisplayName(String displayName);

    String getUserId();

    void setUserId(String userId);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String getQualifiedClassName();

    void setQualifiedClassName(String qualifiedClassName);

    boolean isConfigurable();

    void setConfigurable(boolean configurable);

    void setCurrentlyRunning(boolean currentlyRunning);
}
