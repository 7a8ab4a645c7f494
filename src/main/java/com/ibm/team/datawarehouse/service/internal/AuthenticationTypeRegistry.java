/*
 * Reads the plugin's "authTypes" extension point and turns each contributed configuration element
 * into an AuthenticationTypeDescriptor, which the ExtensionRegistryReader base class then holds.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.AuthenticationTypeDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

public class AuthenticationTypeRegistry extends ExtensionRegistryReader<AuthenticationTypeDescriptor> {

	private static final String EXTENSION_POINT_ID = "authTypes";
    private static final String PLUGIN_NAME = "com.ibm.team.datawarehouse.service";
	
    public AuthenticationTypeRegistry() {
    	super(PLUGIN_NAME, EXTENSION_POINT_ID);
    }
    
	@Override
	protected AuthenticationTypeDescriptor handleExtensionAdded(
			IConfigurationElement element) throws Exception {
		// Any exception from the descriptor constructor propagates to the base class instead of
		// being handled here.
		return new AuthenticationTypeDescriptor(element);
	}
}
