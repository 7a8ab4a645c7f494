/*
 * Carries a snapshot's settings in the EMF features of SNAPSHOT_DESCRIPTOR_DTO: name, display
 * name, user id, qualified class name, and the enabled, configurable and currently-running flags.
 * Each setter writes one feature through eSet, and the booleans are boxed on the way in.
 */
package com.ibm.team.datawarehouse.common.internal.dto.impl;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.datawarehouse.common.internal.dto.DtoPackage;
import com.ibm.team.datawarehouse.common.internal.dto.SnapshotDescriptorDTO;

public class SnapshotDescriptorDTOImpl extends EObjectImpl implements SnapshotDescriptorDTO {

    protected SnapshotDescriptorDTOImpl() {
        eSetClass(DtoPackage.SNAPSHOT_DESCRIPTOR_DTO);
    }

    public String getName() {
        return (String) eGet(DtoPackage.SNAPSHOT_DESCRIPTOR_DTO__NAME);
    }

    public void setName(String name) {
        eSet(DtoPackage.SNAPSHOT_DESCRIPTOR_DTO__NAME, name);
    }

    /**
     * The display name is stored apart from the name, which is what getName returns.
     */
    public void setDisplayName(String displayName) {
        eSet(DtoPackage.SNAPSHOT_DESCRIPTOR_DTO__DISPLAY_NAME, displayName);
    }

    public void setUserId(String userId) {
        eSet(DtoPackage.SNAPSHOT_DESCRIPTOR_DTO__USER_ID, userId);
    }

    public void setEnabled(boolean enabled) {
        eSet(DtoPackage.SNAPSHOT_DESCRIPTOR_DTO__ENABLED, enabled);
    }

    public void setQualifiedClassName(String qualifiedClassName) {
        eSet(DtoPackage.SNAPSHOT_DESCRIPTOR_DTO__QUALIFIED_CLASS_NAME, qualifiedClassName);
    }

    public void setConfigurable(boolean configurable) {
        eSet(DtoPackage.SNAPSHOT_DESCRIPTOR_DTO__CONFIGURABLE, configurable);
    }

    /**
     * Setting this only stores the flag; nothing here starts or stops a run.
     */
    public void setCurrentlyRunning(boolean currentlyRunning) {
        eSet(DtoPackage.SNAPSHOT_DESCRIPTOR_DTO__CURRENTLY_RUNNING, currentlyRunning);
    }
}
