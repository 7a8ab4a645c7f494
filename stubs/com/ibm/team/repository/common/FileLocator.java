// Stand-in for the team server's API: locates files inside bundles.
package com.ibm.team.repository.common;

import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Resolves a bundle-relative path to a URL.
 */
public final class FileLocator {

    private FileLocator() {
    }

    /**
     * Finds the file at the given path in the bundle. When the bundle is not there (no OSGi
     * framework running) or does not have the file, the class-path resource of the path is answered.
     *
     * @return the URL, or null when the file is found neither way
     */
    public static URL find(String bundleId, IPath path) {
        Bundle bundle = null;
        try {
            bundle = Platform.getBundle(bundleId);
        } catch (RuntimeException e) {
            // no platform: fall through to the class path
        }
        if (bundle != null) {
            URL url = org.eclipse.core.runtime.FileLocator.find(bundle, path, null);
            if (url != null) {
                return url;
            }
        }
        String resource = path.makeRelative().toString();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader == null ? null : loader.getResource(resource);
        if (url == null) {
            url = FileLocator.class.getClassLoader().getResource(resource);
        }
        return url;
    }
}
