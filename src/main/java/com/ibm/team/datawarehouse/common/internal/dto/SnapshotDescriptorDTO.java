package com.ibm.team.datawarehouse.common.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * Describes one snapshot to clients: its name and, for a remote snapshot, its configuration and state.
 */
public interface SnapshotDescriptorDTO extends EObject {

    String getName();

    void setName(String name);

    void setDisplayName(String displayName);

    void setUserId(String userId);

    void setEnabled(boolean enabled);

    void setQualifiedClassName(String qualifiedClassName);

    void setConfigurable(boolean configurable);

    void setCurrentlyRunning(boolean currentlyRunning);
}
