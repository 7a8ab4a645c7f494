// Stand-in for the team server's API: the reports REST service that other servers call, answered by this server's plug-in.
package com.ibm.team.server;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.util.FriendsUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;

/**
 * Serves {@value #PATH}{@code /<name>}, the endpoints the plug-in's FriendsUtil and remote snapshots
 * call on other servers, each answered by this server's own plug-in as XML: one value as
 * {@code <value>...</value>}, a list as one {@code <values>...</values>} per element (an object
 * with an element per attribute), an EMF object as its XML, URL-encoded, inside {@code <value>}.
 * The OAuth header of a request is not checked.
 * <ul>
 * <li>POST {@code updateSnapshotsDataByPrecedence} (form {@code precedence=<name>}): queues the
 * update of the remote snapshots of that precedence ({@code updateRemoteSnapshotData})</li>
 * <li>{@code areEtlsCurrentlyExecuting}: {@code currentlyExecutingEtls}</li>
 * <li>{@code runningEtlJobs}: {@code fetchRunningEtlJobs}</li>
 * <li>{@code applicationEtlData}: {@code getLocalApplicationEtlData}</li>
 * <li>{@code allApplicationEtlData}: {@code getEtlApplications}</li>
 * <li>{@code performDataWarehouseDiagnostics}: {@code getDataWarehouseDiagnostics}</li>
 * <li>{@code repositoryRootItemId}: this server's repository root item id</li>
 * <li>{@code repoRootIdForTarget?url=<url>}: that of this server or of the friend at that URL</li>
 * <li>{@code registeredFriendsForApplicationType?type=<$cm...>}: the root URLs of the friends of
 * that application type</li>
 * </ul>
 */
final class ReportRestService implements WebServer.Handler {

    static final String PATH = "service/com.ibm.team.reports.common.internal.service.IReportRestService";

    private final TeamServer server;

    private ReportRestService(TeamServer server) {
        this.server = server;
    }

    static void register(TeamServer server) {
        server.getWebServer().route(PATH, new ReportRestService(server));
    }

    public void handle(HttpExchange exchange, String path, Map<String, String> parameters) throws Exception {
        IInternalDataWarehouseService dw = TeamServiceRegistry.INSTANCE.getService(IInternalDataWarehouseService.class);
        String name = path.substring(Math.min(path.length(), PATH.length() + 1));
        boolean post = exchange.getRequestMethod().equals("POST");
        String body;
        if (post && name.equals("updateSnapshotsDataByPrecedence")) {
            IRemoteSnapshotService.Precedence precedence;
            try {
                precedence = IRemoteSnapshotService.Precedence.valueOf(String.valueOf(parameters.get("precedence")));
            } catch (IllegalArgumentException e) {
                WebServer.respond(exchange, 400, "text/plain", "No precedence " + parameters.get("precedence"));
                return;
            }
            dw.updateRemoteSnapshotData(precedence);
            body = "";
        } else if (post) {
            body = null;
        } else if (name.equals("areEtlsCurrentlyExecuting")) {
            body = value(String.valueOf(dw.currentlyExecutingEtls()));
        } else if (name.equals("runningEtlJobs")) {
            body = values(Arrays.asList(dw.fetchRunningEtlJobs()));
        } else if (name.equals("applicationEtlData")) {
            body = value(encode(dw.getLocalApplicationEtlData().toString("UTF-8")));
        } else if (name.equals("allApplicationEtlData")) {
            EObject applications = dw.getEtlApplications();
            body = applications == null ? "<response/>" : value(encode(xml(applications)));
        } else if (name.equals("performDataWarehouseDiagnostics")) {
            body = values(dw.getDataWarehouseDiagnostics());
        } else if (name.equals("repositoryRootItemId")) {
            body = value(dw.getRepoRootId().getUuidValue());
        } else if (name.equals("repoRootIdForTarget") && parameters.containsKey("url")) {
            String id = repoRootIdForTarget(dw, parameters.get("url"));
            body = id == null ? "<response/>" : value(id);
        } else if (name.equals("registeredFriendsForApplicationType") && parameters.containsKey("type")) {
            body = values(FriendsUtil.getRegisteredAppsOfType(parameters.get("type")));
        } else {
            body = null;
        }
        if (body == null) {
            WebServer.respond(exchange, 404, "text/plain", "No " + exchange.getRequestMethod() + " endpoint " + path);
        } else {
            WebServer.respond(exchange, 200, "text/xml", body.isEmpty() ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
        }
    }

    /** @return the repository root id of this server when the URL is under its public URL, else that of the friend at the URL, or null */
    private String repoRootIdForTarget(IInternalDataWarehouseService dw, String url) throws Exception {
        String own = server.getPublicUrl().toLowerCase(Locale.ENGLISH);
        String target = url.endsWith("/") ? url : url + '/';
        if (target.toLowerCase(Locale.ENGLISH).startsWith(own)) {
            return dw.getRepoRootId().getUuidValue();
        }
        IFriend friend = FriendsUtil.getFriendForUrl(url);
        return friend == null ? null : FriendsUtil.getRepositoryRootUUID(friend);
    }

    private static String value(String text) {
        return "<value>" + text + "</value>";
    }

    /** @return one values element per string, or per object with an element per attribute */
    private static String values(List<?> list) {
        StringBuilder text = new StringBuilder("<response>");
        for (Object element : list) {
            text.append("<values>");
            if (element instanceof EObject) {
                EObject object = (EObject) element;
                for (EAttribute attribute : object.eClass().getEAllAttributes()) {
                    text.append('<').append(attribute.getName()).append('>').append(escape(object.eGet(attribute)))
                            .append("</").append(attribute.getName()).append('>');
                }
            } else {
                text.append(escape(element));
            }
            text.append("</values>");
        }
        return text.append("</response>").toString();
    }

    private static String escape(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** @return the object as the XML that FriendsUtil reads back */
    private static String xml(EObject object) throws Exception {
        Resource resource = new XMLResourceFactoryImpl().createResource(URI.createURI(""));
        resource.getContents().add(object);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resource.save(out, null);
        return out.toString("UTF-8");
    }
}
