// Stand-in for the team server's API: the embedded OSGi framework that hosts the plug-in bundle.
package com.ibm.team.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts Equinox with the Eclipse runtime bundles and the plug-in bundles found on the class path
 * (referenced in place), so that Platform, FileLocator and the extension registry work for the
 * plug-in. Every other class stays on the ordinary class path (boot delegation).
 */
public class EquinoxHost implements FrameworkUtilHelper {

    /** The runtime bundles, dependencies first; the ones that need starting are started. */
    private static final List<String> RUNTIME = Arrays.asList("org.osgi.service.prefs", "org.eclipse.equinox.common",
            "org.eclipse.equinox.registry", "org.eclipse.core.jobs", "org.eclipse.equinox.preferences",
            "org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime");

    private static final List<String> STARTED = Arrays.asList("org.eclipse.equinox.common", "org.eclipse.equinox.registry",
            "org.eclipse.core.runtime");

    /** Code-source location of a class to the bundle installed from it. */
    private static final Map<String, Bundle> BUNDLES = new ConcurrentHashMap<String, Bundle>();

    private Framework framework;

    private Path storage;

    /**
     * Starts the framework with the runtime bundles and the bundles of the given symbolic names,
     * whose manifests are found on the class path, at its root or in one of the given folders.
     */
    public void start(List<String> bundleNames, String... folders) throws Exception {
        ClassLoader loader = EquinoxHost.class.getClassLoader();
        Map<String, String> locations = new LinkedHashMap<String, String>();
        List<String> manifestPaths = new ArrayList<String>();
        manifestPaths.add("META-INF/MANIFEST.MF");
        for (String folder : folders) {
            manifestPaths.add(folder + "/META-INF/MANIFEST.MF");
        }
        for (String manifestPath : manifestPaths) {
            Enumeration<URL> manifests = loader.getResources(manifestPath);
            while (manifests.hasMoreElements()) {
                addLocation(locations, manifests.nextElement());
            }
        }
        storage = Files.createTempDirectory("equinox");
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("org.osgi.framework.storage", storage.toString());
        properties.put("org.osgi.framework.storage.clean", "onFirstInit");
        properties.put("org.osgi.framework.bootdelegation", "*");
        properties.put("osgi.parentClassloader", "fwk");
        properties.put("org.osgi.framework.system.capabilities.extra", "osgi.extender;osgi.extender=\"osgi.component\";version:Version=\"1.4\"");
        properties.put("osgi.instance.area", storage.resolve("instance").toUri().toString());
        properties.put("osgi.user.area", storage.resolve("user").toUri().toString());
        properties.put("eclipse.noRegistryCache", "true");
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        BUNDLES.clear();
        framework = ServiceLoader.load(FrameworkFactory.class, loader).iterator().next().newFramework(properties);
        try {
            framework.start();
            BundleContext context = framework.getBundleContext();
            List<Bundle> toStart = new ArrayList<Bundle>();
            for (String name : RUNTIME) {
                String location = locations.remove(name);
                if (location == null) {
                    throw new IllegalStateException("Bundle not on the class path: " + name);
                }
                Bundle bundle = install(context, location);
                if (STARTED.contains(name)) {
                    toStart.add(bundle);
                }
            }
            for (String name : bundleNames) {
                String location = locations.get(name);
                if (location == null) {
                    throw new IllegalStateException("Bundle not on the class path: " + name);
                }
                install(context, location);
            }
            if (!framework.adapt(FrameworkWiring.class).resolveBundles(null)) {
                throw new IllegalStateException("Bundles could not be resolved");
            }
            for (Bundle bundle : toStart) {
                bundle.start();
            }
        } catch (Exception e) {
            stop();
            throw e;
        } finally {
            Thread.currentThread().setContextClassLoader(contextLoader);
        }
    }

    private static void addLocation(Map<String, String> locations, URL manifest) throws IOException {
        String name;
        try (InputStream in = manifest.openStream()) {
            name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
        }
        if (name == null) {
            return;
        }
        name = name.split(";")[0].trim();
        String url = manifest.toString();
        if (url.startsWith("jar:")) {
            url = url.substring(4, url.indexOf("!/"));
        } else {
            url = url.substring(0, url.length() - "META-INF/MANIFEST.MF".length());
        }
        locations.putIfAbsent(name, url);
    }

    private static Bundle install(BundleContext context, String location) throws Exception {
        Bundle bundle = context.installBundle("reference:" + location);
        BUNDLES.put(location, bundle);
        return bundle;
    }

    public void stop() {
        if (framework != null) {
            try {
                framework.stop();
                framework.waitForStop(10000);
            } catch (Exception e) {
                // the framework is gone either way
            }
            framework = null;
        }
    }

    /** Maps a class loaded from a referenced bundle's location to that bundle. */
    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        try {
            String location = classFromBundle.getProtectionDomain().getCodeSource().getLocation().toString();
            return Optional.ofNullable(BUNDLES.get(location));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
