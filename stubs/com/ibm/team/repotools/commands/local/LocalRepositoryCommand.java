// Stand-in for the team server's API: base of repotools commands run on the server's folder.
package com.ibm.team.repotools.commands.local;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

/**
 * A repotools command that works on the local repository. The runner sets the parameters and
 * whether the server is running with {@link #init}, then calls {@link #run()}.
 */
public abstract class LocalRepositoryCommand {

    private final Map<String, String> parameters = new HashMap<String, String>();

    private boolean serverRunning;

    private CommandLog log = new CommandLog(System.out);

    /**
     * Does the command's work.
     *
     * @return the return code, 0 for success
     */
    protected abstract int execute() throws Exception;

    /**
     * Prepares the command (used by the runner).
     *
     * @param parameters the command's name=value parameters
     * @param serverRunning whether a server is running on the repository
     * @param log where the command's messages go
     */
    public void init(Map<String, String> parameters, boolean serverRunning, CommandLog log) {
        this.parameters.clear();
        this.parameters.putAll(parameters);
        this.serverRunning = serverRunning;
        this.log = log;
    }

    /**
     * Runs the command (used by the runner).
     *
     * @return the return code
     */
    public int run() throws Exception {
        return execute();
    }

    /**
     * @return the registered implementation of the service interface, or null
     */
    protected <T> T getService(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    /**
     * @return true if a server is running on the repository this command works on
     */
    protected boolean isServerRunningForLocalRepotoolsCommand() {
        return serverRunning;
    }

    /**
     * @return the value of the named parameter, or null
     */
    protected String getParameter(String name) {
        return parameters.get(name);
    }

    protected CommandLog getLog() {
        return log;
    }
}
