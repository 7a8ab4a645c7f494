// Stand-in for the team server's API: the server's rootservices document.
package com.ibm.team.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves {@code <public url>rootservices}, the RDF/XML document by which other servers tell what
 * this server is. The server property {@code application.type} (comma-separated: {@code $cm},
 * {@code $qm}, {@code $rm}, {@code $rrc}, {@code $dm}, {@code $rs}, {@code $dcc}) names the
 * application types; each adds its service element, a qualified name with an {@code rdf:resource}
 * URL, e.g. {@code <oslc_scm:scmServiceProviders rdf:resource="..."/>} for {@code $cm}. A JTS lists
 * none. {@code $rrc} is an RM application that does not also publish the AM service ({@code $dm}).
 */
final class RootServices implements WebServer.Handler {

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /** The service element of each application type: prefix, namespace, local name. */
    private static final Map<String, String[]> SERVICES = new LinkedHashMap<String, String[]>();

    static {
        SERVICES.put("$cm", new String[] { "oslc_scm", "http://open-services.net/xmlns/scm/1.0/", "scmServiceProviders" });
        SERVICES.put("$qm", new String[] { "oslc_qm", "http://open-services.net/xmlns/qm/1.0/", "qmServiceProviders" });
        SERVICES.put("$rm", new String[] { "oslc_rm", "http://open-services.net/xmlns/rm/1.0/", "rmServiceProviders" });
        SERVICES.put("$rrc", SERVICES.get("$rm"));
        SERVICES.put("$dm", new String[] { "oslc_am", "http://open-services.net/ns/am#", "amServiceProviders" });
        SERVICES.put("$rs", new String[] { "sg", "urn:stand-in:sg#", "installed" });
        SERVICES.put("$dcc", new String[] { "dcc", "urn:stand-in:dcc#", "installed" });
    }

    private final TeamServer server;

    private final String document;

    private RootServices(TeamServer server) {
        this.server = server;
        this.document = document();
    }

    /**
     * Serves the document under the server's public URL.
     *
     * @throws IllegalArgumentException for an unknown application type
     */
    static void register(TeamServer server) {
        server.getWebServer().route("rootservices", new RootServices(server));
    }

    private String document() {
        String url = server.getPublicUrl();
        Map<String, String> namespaces = new LinkedHashMap<String, String>();
        StringBuilder services = new StringBuilder();
        for (String type : server.getConfiguration().get("application.type", "").split(" *, *")) {
            if (type.isEmpty()) {
                continue;
            }
            String[] service = SERVICES.get(type);
            if (service == null) {
                throw new IllegalArgumentException("Unknown application.type " + type + "; known: " + SERVICES.keySet());
            }
            if (namespaces.put(service[0], service[1]) == null) {
                services.append("  <").append(service[0]).append(':').append(service[2]).append(" rdf:resource=\"")
                        .append(url).append(service[0]).append('/').append(service[2]).append("\"/>\n");
            }
        }
        StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:Description xmlns:rdf=\"").append(RDF)
                .append("\" xmlns:dc=\"http://purl.org/dc/terms/\"");
        for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
            text.append("\n    xmlns:").append(namespace.getKey()).append("=\"").append(namespace.getValue()).append('"');
        }
        text.append("\n    rdf:about=\"").append(url).append("rootservices\">\n  <dc:title>").append(url).append("</dc:title>\n");
        return text.append(services).append("</rdf:Description>\n").toString();
    }

    public void handle(HttpExchange exchange, String path, Map<String, String> parameters) throws Exception {
        WebServer.respond(exchange, 200, "application/rdf+xml", document);
    }
}
