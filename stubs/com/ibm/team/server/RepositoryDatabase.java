// Stand-in for the team server's API: the repository database (Derby) and its transactions.
package com.ibm.team.server;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IInterruptibleAsynchronousTask;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.ecore.EObject;

/**
 * The repository database: Derby, embedded, at {@code <server folder>/repositoryDB}. It boots on
 * the first transaction that needs a connection (so a repotools run beside a running server only
 * fails if it uses the database) and is shut down, alone, when the server stops.
 *
 * A transaction belongs to its thread; a transaction started inside another one joins it. The
 * outermost one commits when its runnable returns and rolls back when it throws; then the
 * post-transaction tasks it queued are told the outcome on a background thread, one after
 * another.
 */
public class RepositoryDatabase implements ITransactionService, IInternalTransactionService, IPersistentMappingService, AutoCloseable {

    private static final Log LOG = LogFactory.getLog(RepositoryDatabase.class);

    /** Work on the connection of the current transaction. */
    interface Work<T> {
        T run(Transaction transaction) throws TeamRepositoryException, SQLException;
    }

    private final TeamServer server;

    private final Path path;

    /** True when the database did not exist as the server started. */
    private final boolean isNew;

    private final IDbProvider provider = new DerbyDbProvider();

    private final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();

    private final ExecutorService tasks = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Post-transaction tasks");
        thread.setDaemon(true);
        return thread;
    });

    /** The post-transaction task being run, or null. */
    private volatile AbstractPostOutermostTransactionTask running;

    private volatile boolean booted;

    private volatile boolean closed;

    private RepositoryDatabase(TeamServer server) {
        this.server = server;
        this.path = server.getFolder().resolve("repositoryDB").toAbsolutePath();
        this.isNew = !Files.exists(path);
    }

    /** Registers the repository database's services and closes it when the server stops. */
    static RepositoryDatabase register(TeamServer server) {
        RepositoryDatabase database = new RepositoryDatabase(server);
        server.addPart(database);
        TeamServiceRegistry registry = TeamServiceRegistry.INSTANCE;
        registry.registerService(ITransactionService.class, database);
        registry.registerService(IInternalTransactionService.class, database);
        registry.registerService(IInternalPrimitiveTransactionService.class, database);
        registry.registerService(IPersistentMappingService.class, database);
        registry.registerService(IDatabaseMaintenanceService.class, new SchemaMaintenance(database));
        return database;
    }

    /**
     * When the database is new, creates it with the schemas of every schema provider among the
     * components; if that fails, the new database is removed again, so the next start retries.
     */
    void createSchemasIfNew(Collection<Object> components) throws Exception {
        if (!isNew) {
            return;
        }
        IDatabaseMaintenanceService maintenance = TeamServiceRegistry.INSTANCE.getService(IDatabaseMaintenanceService.class);
        try {
            inTransaction(transaction -> transaction.connection());
            for (Object component : components) {
                if (component instanceof AbstractSchemaProvider) {
                    for (ISchema schema : ((AbstractSchemaProvider) component).getSchemas()) {
                        maintenance.createSchema(schema);
                    }
                }
            }
        } catch (Exception e) {
            shutdown();
            try (Stream<Path> files = Files.walk(path)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (IOException e2) {
                e.addSuppressed(e2);
            }
            throw e;
        }
    }

    public IDbProvider getDbProvider() {
        return provider;
    }

    public <T> T runInTransaction(boolean readOnly, final ITransactionRunnable<T> runnable) throws TeamRepositoryException {
        return run(readOnly, false, transaction -> runnable.run());
    }

    public Object runInTransaction(boolean readOnly, final IRepositoryRunnable runnable) throws TeamRepositoryException {
        return run(readOnly, false, transaction -> runnable.run(new RdbRepositoryDataMediator(transaction.connection())));
    }

    public Object runReadUncommittedTransaction(final IRepositoryRunnable runnable) throws TeamRepositoryException {
        return run(false, true, transaction -> runnable.run(new RdbRepositoryDataMediator(transaction.connection())));
    }

    /** Runs the work in the current transaction, or in a new one. */
    <T> T inTransaction(Work<T> work) throws TeamRepositoryException {
        return run(false, false, work);
    }

    /**
     * Queues the task declared under (componentId, taskId) in the plug-in's plugin.xml; it is
     * told the outcome of the current outermost transaction once that ends.
     */
    public void executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, EObject[] state) throws TeamRepositoryException {
        Transaction transaction = current.get();
        if (transaction == null) {
            throw new TeamRepositoryException("No transaction runs to queue the task " + componentId + '/' + taskId + " after");
        }
        IConfigurationElement element = server.getPostTransactionTask(componentId, taskId);
        if (element == null) {
            throw new TeamRepositoryException("No post-transaction task " + componentId + '/' + taskId + " is declared");
        }
        try {
            transaction.tasks.add((AbstractPostOutermostTransactionTask) element.createExecutableExtension("implementationClass"));
            transaction.states.add(state);
        } catch (CoreException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private <T> T run(boolean readOnly, boolean readUncommitted, Work<T> work) throws TeamRepositoryException {
        Transaction transaction = current.get();
        if (transaction != null) {
            return call(work, transaction);
        }
        transaction = new Transaction(readUncommitted);
        current.set(transaction);
        boolean succeeded = false;
        try {
            T result = call(work, transaction);
            transaction.commit();
            succeeded = true;
            return result;
        } finally {
            current.remove();
            transaction.end(succeeded);
            for (int i = 0; i < transaction.tasks.size(); i++) {
                handOff(transaction.tasks.get(i), transaction.states.get(i), succeeded, readOnly);
            }
        }
    }

    private static <T> T call(Work<T> work, Transaction transaction) throws TeamRepositoryException {
        try {
            return work.run(transaction);
        } catch (SQLException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    }

    private void handOff(final AbstractPostOutermostTransactionTask task, final EObject[] state, final boolean succeeded, final boolean readOnly) {
        try {
            tasks.execute(() -> HostServices.runAsServer(() -> {
                if (closed) {
                    return;
                }
                running = task;
                try {
                    if (succeeded) {
                        task.transactionSucceeded(state, readOnly);
                    } else {
                        task.transactionFailed(state);
                    }
                } catch (RuntimeException e) {
                    LOG.error("Post-transaction task " + task.getTaskId() + " failed", e);
                } finally {
                    running = null;
                }
            }));
        } catch (RejectedExecutionException e) {
            LOG.error("The server stops: post-transaction task " + task.getTaskId() + " not run");
        }
    }

    private Connection open() throws TeamRepositoryException {
        if (closed) {
            throw new TeamRepositoryException("The repository database is closed");
        }
        try {
            Connection connection = DriverManager.getConnection("jdbc:derby:" + path + ";create=true");
            booted = true;
            return connection;
        } catch (SQLException e) {
            throw new TeamRepositoryException("The repository database " + path + " cannot be opened: " + e.getMessage(), e);
        }
    }

    /** Stops the post-transaction tasks (asking the running one to stop) and shuts the database down. */
    public void close() throws InterruptedException {
        closed = true;
        AbstractPostOutermostTransactionTask task = running;
        int grace = 1000;
        if (task instanceof IInterruptibleAsynchronousTask) {
            ((IInterruptibleAsynchronousTask) task).stopExecuting();
            grace = ((IInterruptibleAsynchronousTask) task).shouldKillAfter();
        }
        tasks.shutdown();
        if (!tasks.awaitTermination(grace, TimeUnit.MILLISECONDS)) {
            tasks.shutdownNow();
        }
        shutdown();
    }

    /** Shuts this database down (never the whole Derby engine), if it was booted. */
    private void shutdown() {
        if (!booted) {
            return;
        }
        booted = false;
        try {
            DriverManager.getConnection("jdbc:derby:" + path + ";shutdown=true").close();
        } catch (SQLException e) {
            if (!"08006".equals(e.getSQLState())) {
                LOG.error("The repository database did not shut down: " + e.getMessage(), e);
            }
        }
    }

    /** A transaction of one thread: its connection, opened when first needed, and its queued tasks. */
    final class Transaction {

        private final boolean readUncommitted;

        private Connection connection;

        private final List<AbstractPostOutermostTransactionTask> tasks = new ArrayList<AbstractPostOutermostTransactionTask>();

        private final List<EObject[]> states = new ArrayList<EObject[]>();

        Transaction(boolean readUncommitted) {
            this.readUncommitted = readUncommitted;
        }

        /** The transaction's connection (auto-commit off). */
        Connection connection() throws TeamRepositoryException, SQLException {
            if (connection == null) {
                Connection opened = open();
                try {
                    opened.setAutoCommit(false);
                    if (readUncommitted) {
                        opened.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    }
                } catch (SQLException e) {
                    opened.close();
                    throw e;
                }
                connection = opened;
            }
            return connection;
        }

        void commit() throws TeamRepositoryException {
            if (connection != null) {
                try {
                    connection.commit();
                } catch (SQLException e) {
                    throw new TeamRepositoryException("The transaction did not commit: " + e.getMessage(), e);
                }
            }
        }

        /** Rolls back unless it succeeded, and closes the connection. */
        void end(boolean succeeded) {
            if (connection == null) {
                return;
            }
            try {
                if (!succeeded) {
                    connection.rollback();
                }
            } catch (SQLException e) {
                LOG.error("The transaction did not roll back: " + e.getMessage(), e);
            } finally {
                try {
                    connection.close();
                } catch (SQLException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }
}
