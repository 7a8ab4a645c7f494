// Stand-in for the team server's API: reader of one extension point's contributions.
package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Reads the contributions to the extension point {@code <pluginId>.<extensionPointId>}.
 * {@link #start()} hands every configuration element to {@link #handleExtensionAdded} and keeps
 * the non-null results (see {@link #getDescriptors()}); elements of extensions added or removed
 * later are handled as well. {@link #stop()} hands each kept element back to
 * {@link #handleExtensionRemoved} and then calls {@link #handleStopped()}.
 *
 * @param <T> what a handled element is turned into
 */
public abstract class ExtensionRegistryReader<T> {

    private static final Log LOGGER = org.apache.commons.logging.LogFactory.getLog(ExtensionRegistryReader.class);

    private final Map<IConfigurationElement, T> handled = new LinkedHashMap<IConfigurationElement, T>();

    private final ExtensionPointTracker tracker;

    private boolean running;

    public ExtensionRegistryReader(String pluginId, String extensionPointId) {
        this.tracker = new ExtensionPointTracker(pluginId, extensionPointId, new ExtensionPointTracker.Handler() {
            public void added(IConfigurationElement element) {
                add(element);
            }

            public void removed(IConfigurationElement element) {
                remove(element);
            }
        });
    }

    /**
     * Handles an element of the extension point.
     *
     * @return what the element stands for, or null to ignore the element
     * @throws Exception the element is then logged and ignored
     */
    protected abstract T handleExtensionAdded(IConfigurationElement element) throws Exception;

    /**
     * Called when a handled element goes away (or on stop).
     *
     * @param id what {@link #handleExtensionAdded} answered for the element
     */
    protected void handleExtensionRemoved(IConfigurationElement element, T id) {
    }

    /**
     * Called at the end of {@link #stop()}.
     */
    protected void handleStopped() {
    }

    /**
     * Reads the present elements and starts following changes. A second call does nothing.
     *
     * @return true if this call started reading
     */
    public boolean start() {
        synchronized (handled) {
            if (running) {
                return false;
            }
            running = true;
        }
        if (!tracker.open()) {
            synchronized (handled) {
                running = false;
            }
            LOGGER.debug("No extension registry; nothing read for " + tracker);
            return false;
        }
        return true;
    }

    /**
     * Stops following changes and removes every handled element.
     */
    public void stop() {
        synchronized (handled) {
            if (!running) {
                return;
            }
            running = false;
        }
        tracker.close();
        List<Map.Entry<IConfigurationElement, T>> entries;
        synchronized (handled) {
            entries = new ArrayList<Map.Entry<IConfigurationElement, T>>(handled.entrySet());
            handled.clear();
        }
        for (Map.Entry<IConfigurationElement, T> entry : entries) {
            removed(entry.getKey(), entry.getValue());
        }
        handleStopped();
    }

    /**
     * @return the results of the handled elements, in the order they were read
     */
    public List<T> getDescriptors() {
        synchronized (handled) {
            return new ArrayList<T>(handled.values());
        }
    }

    private void add(IConfigurationElement element) {
        synchronized (handled) {
            if (handled.containsKey(element)) {
                return;
            }
        }
        T result;
        try {
            result = handleExtensionAdded(element);
        } catch (Exception e) {
            LOGGER.error("Extension element of " + tracker + " ignored: " + e.getMessage(), e);
            return;
        }
        if (result != null) {
            synchronized (handled) {
                handled.put(element, result);
            }
        }
    }

    private void remove(IConfigurationElement element) {
        T id;
        synchronized (handled) {
            id = handled.remove(element);
        }
        if (id != null) {
            removed(element, id);
        }
    }

    private void removed(IConfigurationElement element, T id) {
        try {
            handleExtensionRemoved(element, id);
        } catch (RuntimeException e) {
            LOGGER.error("Removing an extension element of " + tracker + " failed: " + e.getMessage(), e);
        }
    }
}
