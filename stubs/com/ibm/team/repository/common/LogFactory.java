// Stand-in for the team server's API: logger factory over commons-logging.
package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

/**
 * Answers named loggers.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(String name) {
        return org.apache.commons.logging.LogFactory.getLog(name);
    }
}
