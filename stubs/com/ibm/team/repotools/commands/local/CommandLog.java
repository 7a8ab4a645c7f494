// Stand-in for the team server's API: the log of a repotools command.
package com.ibm.team.repotools.commands.local;

import java.io.PrintStream;

/**
 * The log of a repotools command: messages for the person running it.
 */
public class CommandLog {

    private final PrintStream out;

    public CommandLog(PrintStream out) {
        this.out = out;
    }

    public void logInfo(String message) {
        out.println(message);
    }
}
