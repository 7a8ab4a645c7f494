package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.server.Console;
import com.ibm.team.server.TeamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;

/**
 * Starts the stand-in team server on a copy of the sample server folder, as the README does.
 * One server runs at a time; it stops after each test class.
 */
public abstract class ServerTestSupport {

    protected static TeamServer server;

    /**
     * Starts a server on a new copy of stubs/sample/jts, on a free port, whose properties file
     * gets the given lines appended.
     */
    protected static TeamServer startServer(String... properties) throws Exception {
        return startServerWithItems(null, properties);
    }

    /**
     * Starts a server as {@link #startServer(String...)} does; the given lines, when not null,
     * replace its items file.
     */
    protected static TeamServer startServerWithItems(List<String> items, String... properties) throws Exception {
        stopServer();
        Path folder = Files.createTempDirectory("server");
        try (Stream<Path> files = Files.list(Paths.get("stubs/sample/jts"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, folder.resolve(file.getFileName()));
            }
        }
        List<String> lines = new ArrayList<String>(Arrays.asList("server.port=0", "public.url="));
        lines.addAll(Arrays.asList(properties));
        Files.write(folder.resolve("server.properties"), lines, StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);
        if (items != null) {
            Files.write(folder.resolve("items.txt"), items, StandardCharsets.UTF_8);
        }
        server = new TeamServer(folder);
        server.start(true);
        return server;
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected static <T> T service(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    /** Runs console lines and answers what they printed. */
    protected static String console(String... lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Console console = new Console(server, new PrintStream(out, true, "UTF-8"));
        for (String line : lines) {
            console.execute(line);
        }
        return out.toString("UTF-8");
    }

    /** The rows of a query on the repository database, each with its values joined by blanks. */
    protected static List<String> rows(String sql) throws Exception {
        return query("repositoryDB", sql, " ");
    }

    /** Creates the data warehouse of the server and waits until it is created. */
    protected static IInternalDataWarehouseService initializeWarehouse() throws Exception {
        IInternalDataWarehouseService dw = service(IInternalDataWarehouseService.class);
        dw.initializeDataWarehouse();
        for (int i = 0; i < 600 && dw.getDataWarehouseInitializationStatus().getId() == 4; i++) {
            Thread.sleep(100);
        }
        return dw;
    }

    /** The rows of a query on the data warehouse, each with its values joined by '|'. */
    protected static List<String> warehouseRows(String sql) throws Exception {
        return query("warehouseDB", sql, "|");
    }

    /** The rows of a query on a database of the server's folder, each with its values joined by the separator. */
    private static List<String> query(String database, String sql, String separator) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (Connection connection = DriverManager.getConnection("jdbc:derby:" + server.getFolder().resolve(database));
                Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                List<String> values = new ArrayList<String>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    values.add(result.getString(i));
                }
                rows.add(String.join(separator, values));
            }
        }
        return rows;
    }

    protected static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
