/*
 * Looks up localized strings for the data warehouse service in a single resource bundle through a
 * shared private instance.
 */
package com.ibm.team.datawarehouse.service.internal.nls;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;

/**
 * The messages for the data warehouse service.
 *
 */

public class Messages {
	
    private static final String BUNDLE_NAME = "com.ibm.team.datawarehouse.service.internal.nls.messages"; //$NON-NLS-1$
    private static final Messages SELF = new Messages();

    private Messages() {
    }

    public static String getString(String key) {
    	try	{
    		return ClientMessages.getString(SELF, BUNDLE_NAME, key);
    	} catch (MissingResourceException e) {
    		// A missing key yields the key wrapped in exclamation marks, for example "!Util.0!",
    		// instead of an exception.
    		return '!' + key + '!';
    	}
    }
    
}
