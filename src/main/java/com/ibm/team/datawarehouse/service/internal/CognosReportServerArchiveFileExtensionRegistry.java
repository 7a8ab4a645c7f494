/*
 * Collects descriptors from the plug-in's reportServerArchiveFile contributions. The base
 * ExtensionRegistryReader is given the plug-in name and extension point id, and it calls
 * handleExtensionAdded for each configuration element it reads.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.CognosReportServerArchiveFileElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Reads the contributions to the reportServerArchiveFile extension point of this plug-in; each
 * "file" element becomes one descriptor.
 */
public class CognosReportServerArchiveFileExtensionRegistry extends ExtensionRegistryReader<CognosReportServerArchiveFileElementDescriptor> {

    private static final String EXTENSION_POINT_ID = "reportServerArchiveFile"; //$NON-NLS-1$
    private static final String PLUGIN_NAME = "com.ibm.team.datawarehouse.service"; //$NON-NLS-1$

    public CognosReportServerArchiveFileExtensionRegistry() {
        super(PLUGIN_NAME, EXTENSION_POINT_ID);
    }

    @Override
    protected CognosReportServerArchiveFileElementDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        // Wraps the element unchanged; any exception the descriptor constructor throws passes up
        // to the reader.
        return new CognosReportServerArchiveFileElementDescriptor(element);
    }
}
