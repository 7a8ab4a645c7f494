// Stand-in for the team server's API: reader of one extension point's contributions.
package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Reads the contributions to the extension point {@code <bundleId>.<extensionPointId>}, like
 * {@link ExtensionRegistryReader} but with boolean handlers: {@link #start()} hands every element
 * to {@link #handleExtensionAdded} (true = handled, kept), then calls {@link #started()};
 * {@link #stop()} hands each kept element to {@link #handleExtensionRemoved}, then calls
 * {@link #stopped()}. Starting a started reader does nothing.
 */
public abstract class ExtensionReader {

    private static final Log LOGGER = org.apache.commons.logging.LogFactory.getLog(ExtensionReader.class);

    private final Set<IConfigurationElement> handled = new LinkedHashSet<IConfigurationElement>();

    private final ExtensionPointTracker tracker;

    private boolean running;

    public ExtensionReader(String bundleId, String extensionPointId) {
        this.tracker = new ExtensionPointTracker(bundleId, extensionPointId, new ExtensionPointTracker.Handler() {
            public void added(IConfigurationElement element) {
                add(element);
            }

            public void removed(IConfigurationElement element) {
                remove(element);
            }
        });
    }

    /**
     * @return true if the element was handled (it is then handed back on removal)
     */
    protected abstract boolean handleExtensionAdded(IConfigurationElement element);

    /**
     * @return true if the element was handled
     */
    protected abstract boolean handleExtensionRemoved(IConfigurationElement element);

    /**
     * Called at the end of {@link #start()}, after the present elements were handled.
     */
    protected void started() {
    }

    /**
     * Called at the end of {@link #stop()}.
     */
    protected void stopped() {
    }

    public void start() {
        synchronized (handled) {
            if (running) {
                return;
            }
            running = true;
        }
        if (!tracker.open()) {
            synchronized (handled) {
                running = false;
            }
            LOGGER.debug("No extension registry; nothing read for " + tracker);
            return;
        }
        started();
    }

    public void stop() {
        synchronized (handled) {
            if (!running) {
                return;
            }
            running = false;
        }
        tracker.close();
        List<IConfigurationElement> elements;
        synchronized (handled) {
            elements = new ArrayList<IConfigurationElement>(handled);
            handled.clear();
        }
        for (IConfigurationElement element : elements) {
            removed(element);
        }
        stopped();
    }

    private void add(IConfigurationElement element) {
        synchronized (handled) {
            if (handled.contains(element)) {
                return;
            }
        }
        boolean accepted;
        try {
            accepted = handleExtensionAdded(element);
        } catch (RuntimeException e) {
            LOGGER.error("Extension element of " + tracker + " ignored: " + e.getMessage(), e);
            return;
        }
        if (accepted) {
            synchronized (handled) {
                handled.add(element);
            }
        }
    }

    private void remove(IConfigurationElement element) {
        boolean known;
        synchronized (handled) {
            known = handled.remove(element);
        }
        if (known) {
            removed(element);
        }
    }

    private void removed(IConfigurationElement element) {
        try {
            handleExtensionRemoved(element);
        } catch (RuntimeException e) {
            LOGGER.error("Removing an extension element of " + tracker + " failed: " + e.getMessage(), e);
        }
    }
}
