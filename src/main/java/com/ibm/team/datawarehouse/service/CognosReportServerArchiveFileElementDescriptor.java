/*
 * Turns a "file" configuration element into a resource URL, an id and a display name. checkElement
 * first looks for the resource path inside the contributing plug-in's bundle, then tries it as a
 * complete URL, and stores the results for the getters.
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

public class CognosReportServerArchiveFileElementDescriptor extends AbstractElementDescriptor {
	
	static private final String ATTRIBUTE_RESOURCE = "resource"; //$NON-NLS-1$
	static private final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$
	static private final String NAME = "file"; //$NON-NLS-1$
	
	private URL resourceURL;
	private String fileId;

	public CognosReportServerArchiveFileElementDescriptor(IConfigurationElement element) {
		super(element, NAME);
	}

	@Override
	protected void checkElement() {
		super.checkElement();
		String fileString = getAttribute(ATTRIBUTE_RESOURCE);
		fileId = getAttribute(ATTRIBUTE_ID);
		String pluginId = getElement().getNamespaceIdentifier();
		Bundle bundle = Platform.getBundle(pluginId);
		IPath path = new Path(fileString);
		// FileLocator.find returns null when the path is not in the bundle, and then the attribute
		// is tried as a full URL.
		resourceURL = FileLocator.find(bundle, path, null);
		if (resourceURL == null) {
			try {
				resourceURL = new URL(fileString);
			} catch (MalformedURLException e) {
				// On a malformed URL the error is only logged, so resourceURL stays null and
				// getResourceURL can return null.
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

	public String getName() {
		String resourceName = getAttribute(ATTRIBUTE_RESOURCE);
		// For "reports/a.zip" the index goes from 7 to 8, giving "a.zip". With no slash, -1
		// becomes 0 and the whole string is returned.
		int index = resourceName.lastIndexOf("/"); //$NON-NLS-1$
		index++;
		return resourceName.substring(index);
	}

}
