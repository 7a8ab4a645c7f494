// Stand-in for the team server's API: reader of one extension point's contributions.
package com.ibm.team.repository.common.util;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Reads the contributions to the extension point {@code <bundleId>.<extensionPointId>}, like
 * {@link ExtensionRegistryReader}, which does the reading, but with boolean handlers:
 * {@link #start()} hands every element to {@link #handleExtensionAdded} (true = handled, kept),
 * then calls {@link #started()}; {@link #stop()} hands each kept element to
 * {@link #handleExtensionRemoved}, then calls {@link #stopped()}. Starting a started reader does
 * nothing.
 */
public abstract class ExtensionReader {

    private final ExtensionRegistryReader<IConfigurationElement> reader;

    public ExtensionReader(String bundleId, String extensionPointId) {
        this.reader = new ExtensionRegistryReader<IConfigurationElement>(bundleId, extensionPointId) {
            @Override
            protected IConfigurationElement handleExtensionAdded(IConfigurationElement element) {
                return ExtensionReader.this.handleExtensionAdded(element) ? element : null;
            }

            @Override
            protected void handleExtensionRemoved(IConfigurationElement element, IConfigurationElement id) {
                ExtensionReader.this.handleExtensionRemoved(element);
            }

            @Override
            protected void handleStopped() {
                stopped();
            }
        };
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
        if (reader.start()) {
            started();
        }
    }

    public void stop() {
        reader.stop();
    }
}
