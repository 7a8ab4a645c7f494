/*
 * Reads contributions to the XDCFile extension point of the datawarehouse service plug-in and
 * turns each contributed configuration element into an XdcFileElementDescriptor.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 *
 * XdcFileExtensionRegistry
 *
 * This class reads the contributions to the XDCFile extension point.
 *
 */
public class XdcFileExtensionRegistry extends ExtensionRegistryReader<XdcFileElementDescriptor> {

    private static final String EXTENSION_POINT_ID = "XDCFile"; //$NON-NLS-1$
    private static final String PLUGIN_NAME = "com.ibm.team.datawarehouse.service";//$NON-NLS-1$

    public XdcFileExtensionRegistry()
    {
        // Passes the plug-in identifier and extension point name so the base reader knows which
        // contributions to load.
        super(PLUGIN_NAME, EXTENSION_POINT_ID);
    }

    @Override
    protected XdcFileElementDescriptor handleExtensionAdded(
            IConfigurationElement element) throws Exception
    {
        // Each added element is wrapped in a new descriptor; an exception thrown while building it
        // propagates to the base reader.
        return new XdcFileElementDescriptor(element);
    }
}
