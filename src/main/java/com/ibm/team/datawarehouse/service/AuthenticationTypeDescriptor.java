/*
 * Reads an "authType" configuration element, taking its name and isDefault attributes when the
 * element is checked and exposing them through getters; both fields are set only in checkElement.
 */
package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;

public class AuthenticationTypeDescriptor extends AbstractElementDescriptor {
    
    private static final String ELEMENT = "authType"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String DEFAULT = "isDefault"; //$NON-NLS-1$

    private String name;
    private boolean isDefault;

    public AuthenticationTypeDescriptor(IConfigurationElement element) {
        super(element, ELEMENT);
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        name = getAttribute(NAME);
        String d = getAttribute(DEFAULT);
        if (d != null) {
            // Only a case-insensitive "true" gives true, so "TRUE" counts and "yes" does not; a
            // missing attribute leaves the field false.
            isDefault = d.equalsIgnoreCase(Boolean.TRUE.toString());
        }
    }

    public String getName() {
        return name;
    }
    
    public boolean isDefault() {
        return isDefault;
    }

}
