// Stand-in for the team server's API: the server that hosts the plug-in, its launcher and console.
package com.ibm.team.server;

import com.ibm.rational.etl.data.model.EtlDataModelPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repotools.commands.local.CommandLog;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The stand-in team server. {@code server <folder>} starts it on a server folder and reads console
 * commands from standard input until {@code quit}; {@code repotools <folder> -<command> [name=value
 * ...]} runs one repotools command on the folder and exits with its return code.
 *
 * The plug-in's plugin.xml declares what the server runs, on the extension points of the host
 * bundle {@value #HOST_BUNDLE}: services, scheduled tasks, post-transaction tasks, repotools
 * commands, handlers and EMF packages.
 */
public class TeamServer {

    public static final String HOST_BUNDLE = "com.ibm.team.server";

    public static final String PLUGIN_BUNDLE = "com.ibm.team.datawarehouse.service";

    private static final Log LOG = LogFactory.getLog(TeamServer.class);

    private static volatile TeamServer current;

    private final ServerConfiguration configuration;

    private final EquinoxHost equinox = new EquinoxHost();

    /** The declared components by implementation class name: services, tasks, handlers. */
    private final Map<String, Object> components = new LinkedHashMap<String, Object>();

    private final List<AbstractService> services = new ArrayList<AbstractService>();

    private final List<Class<?>> serviceInterfaces = new ArrayList<Class<?>>();

    private final Map<String, IConfigurationElement> commands = new LinkedHashMap<String, IConfigurationElement>();

    private final Map<String, IConfigurationElement> postTransactionTasks = new LinkedHashMap<String, IConfigurationElement>();

    private final List<AutoCloseable> parts = new ArrayList<AutoCloseable>();

    private WebServer web;

    private FileChannel lockChannel;

    private FileLock lock;

    public TeamServer(Path folder) throws IOException {
        this.configuration = new ServerConfiguration(folder);
    }

    /** @return the running server */
    public static TeamServer current() {
        TeamServer server = current;
        if (server == null) {
            throw new IllegalStateException("No server is running");
        }
        return server;
    }

    public ServerConfiguration getConfiguration() {
        return configuration;
    }

    public Path getFolder() {
        return configuration.getFolder();
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("server")) {
            TeamServer server = new TeamServer(Paths.get(args[1]));
            try {
                server.start(true);
                System.out.println("Server started on " + server.getPublicUrl());
                new Console(server, System.out).run(System.in);
            } finally {
                server.stop();
            }
        } else if (args.length >= 3 && args[0].equals("repotools") && args[2].startsWith("-")) {
            Map<String, String> parameters = new LinkedHashMap<String, String>();
            for (String arg : Arrays.asList(args).subList(3, args.length)) {
                int index = arg.indexOf('=');
                parameters.put(index < 0 ? arg : arg.substring(0, index), index < 0 ? "" : arg.substring(index + 1));
            }
            int rc;
            TeamServer server = new TeamServer(Paths.get(args[1]));
            try {
                server.start(false);
                rc = server.runCommand(args[2].substring(1), parameters, System.out);
            } finally {
                server.stop();
            }
            System.exit(rc);
        } else {
            System.err.println("Usage: server <folder> | repotools <folder> -<command> [name=value ...]");
            System.exit(2);
        }
    }

    /**
     * @return this server's public URL, ending with '/': {@code public.url}, else
     *         http://localhost:&lt;port&gt;/jts/ with the port the server listens on
     */
    public String getPublicUrl() {
        String port = web != null ? String.valueOf(web.getPort()) : configuration.get("server.port", "9080");
        String url = configuration.get("public.url", "http://localhost:" + port + "/jts/");
        return url.endsWith("/") ? url : url + '/';
    }

    /** @return the HTTP side of the server, or null when it is not serving */
    public WebServer getWebServer() {
        return web;
    }

    /**
     * Starts the server: the OSGi host with the plug-in bundle, the host's services and the
     * plug-in's declared components. Serving (not for repotools) also takes the folder's lock and
     * starts the scheduler and the HTTP server.
     */
    public synchronized void start(boolean serving) throws Exception {
        if (current != null) {
            throw new IllegalStateException("A server is already running in this process");
        }
        Files.createDirectories(getFolder());
        current = this;
        try {
            if (serving) {
                lockChannel = FileChannel.open(getFolder().resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                lock = lockChannel.tryLock();
                if (lock == null) {
                    throw new IllegalStateException("A server is already running on " + getFolder());
                }
            }
            equinox.start(Arrays.asList(HOST_BUNDLE, PLUGIN_BUNDLE), "hostbundle");
            // EMF packages register themselves when first touched
            EtlDataModelPackage.eINSTANCE.getNsURI();
            RepositoryPackage.eINSTANCE.getNsURI();
            for (IConfigurationElement element : elements("emfPackages")) {
                Class.forName(element.getAttribute("class")).getField("eINSTANCE").get(null);
            }
            HostServices.register(this);
            RestServices.register(this);
            RepositoryItems.register(this);
            RepositoryDatabase database = RepositoryDatabase.register(this);
            for (IConfigurationElement element : elements("services")) {
                Object service = create(element);
                for (IConfigurationElement provides : element.getChildren("provides")) {
                    Class<?> serviceInterface = Class.forName(provides.getAttribute("interface"));
                    TeamServiceRegistry.INSTANCE.registerService(serviceInterface, service);
                    serviceInterfaces.add(serviceInterface);
                }
            }
            List<AbstractAutoScheduledTask> tasks = new ArrayList<AbstractAutoScheduledTask>();
            for (IConfigurationElement element : elements("scheduledTasks")) {
                tasks.add((AbstractAutoScheduledTask) create(element));
            }
            for (IConfigurationElement element : elements("handlers")) {
                create(element);
            }
            for (IConfigurationElement element : elements("postTransactionTasks")) {
                postTransactionTasks.put(element.getAttribute("componentId") + '/' + element.getAttribute("taskId"), element);
            }
            for (IConfigurationElement element : elements("repotoolsCommands")) {
                commands.put(element.getAttribute("id"), element);
            }
            for (Object component : components.values()) {
                if (component instanceof AbstractService) {
                    invoke(component, AbstractService.class, "activate");
                    services.add((AbstractService) component);
                }
            }
            database.createSchemasIfNew(components.values());
            if (serving) {
                web = new WebServer(Integer.parseInt(configuration.get("server.port", "9080")), WebServer.contextPath(getPublicUrl()));
                addPart(web);
                DataFeeds.register(this);
                RootServices.register(this);
                ReportRestService.register(this);
                addPart(Scheduler.start(tasks));
            }
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    private static IConfigurationElement[] elements(String extensionPoint) {
        return RegistryFactory.getRegistry().getConfigurationElementsFor(HOST_BUNDLE, extensionPoint);
    }

    private Object create(IConfigurationElement element) throws Exception {
        String className = element.getAttribute("implementationClass");
        configuration.declare(className, element);
        Object component = element.createExecutableExtension("implementationClass");
        components.put(className, component);
        return component;
    }

    /** Adds a part of the server that is closed when it stops. */
    public void addPart(AutoCloseable part) {
        parts.add(part);
    }

    public synchronized void stop() {
        if (current != this) {
            return;
        }
        Collections.reverse(parts);
        for (AutoCloseable part : parts) {
            try {
                part.close();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        Collections.reverse(services);
        for (AbstractService service : services) {
            try {
                invoke(service, AbstractService.class, "deactivate");
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        equinox.stop();
        TeamServiceRegistry.INSTANCE.clear();
        web = null;
        try {
            if (lock != null) {
                lock.release();
                lockChannel.close();
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        current = null;
    }

    /** Calls a declared, non-public method of the host's base classes on a component. */
    static Object invoke(Object target, Class<?> declaringClass, String methodName) throws Exception {
        Method method = declaringClass.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /** @return the declared components by implementation class name */
    public Map<String, Object> getComponents() {
        return components;
    }

    /** @return the interfaces the plug-in's services are registered under */
    public List<Class<?>> getServiceInterfaces() {
        return serviceInterfaces;
    }

    /** @return the element of the post-transaction task declared under that component and task id, or null */
    public IConfigurationElement getPostTransactionTask(String componentId, String taskId) {
        return postTransactionTasks.get(componentId + '/' + taskId);
    }

    /**
     * Runs a declared repotools command with its parameters, over the declared defaults.
     *
     * @return its return code
     */
    public int runCommand(String id, Map<String, String> arguments, PrintStream out) throws Exception {
        IConfigurationElement element = commands.get(id);
        if (element == null) {
            out.println("Unknown command -" + id + "; commands: " + commands.keySet());
            return 1;
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (IConfigurationElement parameter : element.getChildren("parameter")) {
            String name = parameter.getAttribute("name");
            String value = arguments.containsKey(name) ? arguments.get(name) : parameter.getAttribute("default");
            if (value == null && Boolean.parseBoolean(parameter.getAttribute("required"))) {
                out.println("Missing parameter " + name + " of -" + id);
                return 1;
            }
            parameters.put(name, value);
        }
        LocalRepositoryCommand command = (LocalRepositoryCommand) element.createExecutableExtension("implementationClass");
        command.init(parameters, lock != null || isLocked(getFolder()), new CommandLog(out));
        return command.run();
    }

    /** @return true if a server runs on the folder */
    static boolean isLocked(Path folder) throws IOException {
        Path file = folder.resolve(".lock");
        if (!Files.exists(file)) {
            return false;
        }
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            FileLock probe = channel.tryLock();
            if (probe == null) {
                return true;
            }
            probe.release();
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        }
    }
}
