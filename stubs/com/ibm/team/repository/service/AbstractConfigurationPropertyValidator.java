// Stand-in for the team server's API: validator of proposed service configuration properties.
package com.ibm.team.repository.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Validates proposed configuration property values (property name to value). The result maps
 * each invalid property to an error status; an empty map means all values are valid.
 */
public abstract class AbstractConfigurationPropertyValidator {

    public abstract Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast);

    /** The same, with the services the validator may consult; by default those are not used. */
    public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast, Map<String, Object> services) {
        return validateProperties(properties, fast);
    }
}
