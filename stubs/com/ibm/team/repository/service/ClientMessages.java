// Stand-in for the team server's API: lookup of translated messages.
package com.ibm.team.repository.service;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Looks up messages in resource bundles. */
public final class ClientMessages {

    private ClientMessages() {
    }

    /**
     * Returns the message {@code key} of the resource bundle {@code bundleName}, loaded through
     * the class loader of the requestor (an object, or a class).
     *
     * @throws MissingResourceException when the bundle or the key does not exist
     */
    public static String getString(Object requestor, String bundleName, String key) {
        Class<?> c = requestor instanceof Class ? (Class<?>) requestor : requestor.getClass();
        ClassLoader loader = c.getClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        return ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader).getString(key);
    }
}
