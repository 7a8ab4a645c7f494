/*
 * Reads a file element from an Eclipse extension, records its id and resolves its resource
 * attribute to a URL. checkElement first looks the path up in the bundle that contributed the
 * extension. If that fails, it parses the text as a plain URL. getResourceURL and getFileId return
 * what checkElement stored, and getName works from the raw attribute alone.
 */
package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * 
 * xDC file element descriptor to help get the file configured in schemas/snapshot elements.
 * This element descriptor is used to parse the snapshot-files sub-element.
 * 
 */
public class XdcFileElementDescriptor extends AbstractElementDescriptor {
   
    private static final String ATTRIBUTE_RESOURCE = "resource";
    private static final String ATTRIBUTE_ID = "id";
    
    private static final String NAME = "file";

    private URL resourceURL;
    private String fileId;
    
    public XdcFileElementDescriptor(IConfigurationElement element) {
        super(element, NAME);
    }

    protected void checkElement() {
        super.checkElement();
        String fileString = getAttribute(ATTRIBUTE_RESOURCE);
        fileId = getAttribute(ATTRIBUTE_ID);
        String pluginId = getElement().getNamespaceIdentifier();
        Bundle bundle = Platform.getBundle(pluginId);
        IPath path = new Path(fileString);
        resourceURL = FileLocator.find(bundle, path, null);
        // When the path is not found in the bundle, the attribute is tried as an absolute URL. A
        // malformed one is only logged, which leaves resourceURL null.
        if (resourceURL == null) {
            try {
                resourceURL = new URL(fileString);
            } catch (MalformedURLException e) {
                Util.getLog().error(e.getMessage(), e);
            }
        }
    }

    public URL getResourceURL() {
        return resourceURL;
    }

    public String getFileId() {
        return fileId;
    }

    /**
     * Returns the text after the last slash. With no slash, lastIndexOf gives -1, which becomes 0,
     * so the whole string is returned. For example, "a/b/c.xml" gives "c.xml".
     */
    public String getName() {
        String resourceName = getAttribute(ATTRIBUTE_RESOURCE);
        int index = resourceName.lastIndexOf("/");
        index++;
        return resourceName.substring(index);
    }
    
}
