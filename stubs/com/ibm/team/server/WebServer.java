// Stand-in for the team server's API: the server's HTTP side on localhost, with the modelled REST services.
package com.ibm.team.server;

import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves the paths under the server's public URL on localhost. {@code service/<interface>/<name>}
 * calls {@code post<Name>} or {@code get<Name>} of the registered modelled REST service with that
 * interface; other paths go to the handler registered for their first segment.
 */
public class WebServer implements AutoCloseable {

    /** Answers the requests of one path prefix. */
    public interface Handler {
        /**
         * @param path the request path below the public URL, e.g. "rootservices"
         * @param parameters the query and form parameters
         */
        void handle(HttpExchange exchange, String path, Map<String, String> parameters) throws Exception;
    }

    private static final Log LOG = LogFactory.getLog(WebServer.class);

    private final HttpServer http;

    private final String contextPath;

    private final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();

    /**
     * Starts listening on localhost at the port of the public URL, or at a free port when the
     * configured {@code server.port} is 0.
     */
    WebServer(int port, String contextPath) throws IOException {
        this.contextPath = contextPath;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext(contextPath, this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "web");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Registers the handler of the paths whose first segment, or first two segments, are the prefix. */
    public void route(String prefix, Handler handler) {
        handlers.put(prefix, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(contextPath.length());
            Map<String, String> parameters = parameters(exchange);
            String[] segments = path.split("/");
            String prefix = segments[0];
            Handler handler = handlers.get(segments.length > 1 ? prefix + '/' + segments[1] : prefix);
            handler = handler != null ? handler : handlers.get(prefix);
            if (handler != null) {
                handler.handle(exchange, path, parameters);
            } else if (prefix.equals("service")) {
                callRestService(exchange, path);
            } else {
                respond(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            respond(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Calls post&lt;Name&gt; or get&lt;Name&gt; of the modelled REST service named in the path. */
    private void callRestService(HttpExchange exchange, String path) throws Exception {
        String[] segments = path.split("/");
        Class<?> type = null;
        try {
            type = segments.length == 3 ? Class.forName(segments[1]) : null;
        } catch (ClassNotFoundException e) {
            // no such service
        }
        Object service = type == null ? null : TeamServiceRegistry.INSTANCE.getService(type);
        if (!(service instanceof ITeamModelledRestService)) {
            respond(exchange, 404, "text/plain", "No modelled REST service: " + path);
            return;
        }
        String name = exchange.getRequestMethod().toLowerCase() + Character.toUpperCase(segments[2].charAt(0)) + segments[2].substring(1);
        Method method = type.getMethod(name);
        try {
            Object result = method.invoke(service);
            respond(exchange, 200, "text/xml", result == null ? "" : "<value>" + result + "</value>");
        } catch (InvocationTargetException e) {
            LOG.error(e.getCause().getMessage(), e.getCause());
            respond(exchange, 500, "text/plain", String.valueOf(e.getCause()));
        }
    }

    /** @return the query parameters and, for a form post, the form's */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        addParameters(parameters, exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addParameters(parameters, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return parameters;
    }

    private static void addParameters(Map<String, String> parameters, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            parameters.put(URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), StandardCharsets.UTF_8),
                    index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
        }
    }

    /** Sends a whole response. */
    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** @return the path of a URL, e.g. "/jts/" of "http://localhost:9080/jts/" */
    static String contextPath(String url) {
        String path = URI.create(url).getPath();
        return path.endsWith("/") ? path : path + '/';
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
