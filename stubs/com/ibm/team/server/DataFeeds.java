// Stand-in for the team server's API: the reportable data feeds of the repository items, read by the remote ETL.
package com.ibm.team.server;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the views of the repository items that the XDC file's resource group {@value #GROUP}
 * names, at {@code <public url><View>?modifiedsince=<timestamp>} (or {@code ?pagesize=<n>}).
 * <p>
 * The answer is plain text: tab-separated lines, first the column names, then one line a row;
 * tab, newline and backslash are escaped as {@code \t}, {@code \n}, {@code \\}, and {@code \N}
 * is null. Timestamps are written as {@link Timestamp#toString()} (local time), booleans as
 * true/false. {@code modifiedsince} keeps the rows of the items modified at or after that time
 * (member, role and read access rows go with their project or team area); {@code pagesize} keeps
 * the first rows. The credentials the driver sends are not checked.
 * <p>
 * The rows agree with each other as the ETL joins them: {@code href} is
 * {@code <public url>resource/itemOid/<item type>/<item id>}, {@code uniqueId} the lower-case hex
 * MD5 of the href, and {@code DATASOURCE_ID} the GUID the XDC export gives the group: the
 * repository root's item id and the group's name, cut to 36 characters. A project or team area's
 * roles are the role ids its members hold (the role name is the id); a project area's read access
 * is given to the members of the area and of its team areas.
 */
final class DataFeeds implements WebServer.Handler {

    /** The name of the resource group whose URL is {@code $public} in the plug-in's XDC file. */
    static final String GROUP = "JFS";

    /** The views and their columns. */
    private static final Map<String, List<String>> VIEWS = new HashMap<String, List<String>>();

    static {
        view("Contributor", "href userId uniqueId emailAddress contextId modified itemId name archived DATASOURCE_ID");
        view("ProjectArea", "name itemId archived modified href classification uniqueId DATASOURCE_ID");
        view("ModifiedTeamArea", "modified itemId name archived contextId projectAreaItemId qualifiedName parentTeamAreaItemId DATASOURCE_ID");
        view("DevelopmentLine", "itemId modified startDate name archived endDate projectAreaItemId contextId href DATASOURCE_ID");
        view("Iteration", "itemId modified startDate hasDeliverable name id archived endDate projectAreaItemId developmentLineItemId "
                + "parentIterationItemId contextId href DATASOURCE_ID");
        view("ReadAccess", "contributorContextId contributorUniqueId DATASOURCE_ID");
        view("ProjectAreaMember", "projectAreaItemId teamMemberUniqueId DATASOURCE_ID");
        view("TeamAreaMember", "teamAreaItemId teamMemberUniqueId DATASOURCE_ID");
        view("ProjectAreaRole", "modified projectAreaItemId roleId roleName DATASOURCE_ID");
        view("TeamAreaRole", "modified teamAreaItemId roleId roleName DATASOURCE_ID");
        view("ProjectAreaRoleMember", "projectAreaItemId roleId contributorUniqueId DATASOURCE_ID");
        view("TeamAreaRoleMember", "teamAreaItemId roleId contributorUniqueId DATASOURCE_ID");
    }

    private static void view(String name, String columns) {
        VIEWS.put(name, Arrays.asList(columns.split(" ")));
    }

    private final TeamServer server;

    private DataFeeds(TeamServer server) {
        this.server = server;
    }

    /** Serves the feeds under the server's public URL. */
    static void register(TeamServer server) {
        DataFeeds feeds = new DataFeeds(server);
        for (String view : VIEWS.keySet()) {
            server.getWebServer().route(view, feeds);
        }
    }

    public void handle(HttpExchange exchange, String path, Map<String, String> parameters) throws Exception {
        String name = path;
        List<String> columns = VIEWS.get(name);
        if (columns == null) {
            WebServer.respond(exchange, 404, "text/plain", "No view " + name);
            return;
        }
        Timestamp since;
        int size;
        try {
            since = parameters.containsKey("modifiedsince") ? Timestamp.valueOf(parameters.get("modifiedsince")) : null;
            size = parameters.containsKey("pagesize") ? Integer.parseInt(parameters.get("pagesize")) : Integer.MAX_VALUE;
        } catch (IllegalArgumentException e) {
            WebServer.respond(exchange, 400, "text/plain", String.valueOf(e));
            return;
        }
        StringBuilder text = new StringBuilder(String.join("\t", columns)).append('\n');
        int count = 0;
        for (Row row : rows(name)) {
            if (count == size || (since != null && row.time != null && row.time.before(since))) {
                continue;
            }
            count++;
            for (int i = 0; i < columns.size(); i++) {
                text.append(i == 0 ? "" : "\t").append(format(row.values.get(columns.get(i))));
            }
            text.append('\n');
        }
        WebServer.respond(exchange, 200, "text/plain", text.toString());
    }

    /** A row of a view: its values by column, and the modified time that modifiedsince compares. */
    private static final class Row {
        final Timestamp time;
        final Map<String, Object> values = new HashMap<String, Object>();

        Row(Timestamp time) {
            this.time = time;
        }

        Row with(String column, Object value) {
            values.put(column, value);
            return this;
        }
    }

    private List<Row> rows(String view) {
        RepositoryItems items = RepositoryItems.current();
        String source = guid(items);
        List<Row> rows = new ArrayList<Row>();
        switch (view) {
        case "Contributor":
            for (RepositoryItem item : items.getItems(IContributor.ITEM_TYPE)) {
                RepositoryItem.Contributor contributor = (RepositoryItem.Contributor) item;
                rows.add(row(item, source).with("href", href(item)).with("uniqueId", uniqueId(item)).with("userId", contributor.getUserId())
                        .with("emailAddress", contributor.getEmailAddress()).with("name", contributor.getName())
                        .with("archived", contributor.isArchived()));
            }
            break;
        case "ProjectArea":
            for (RepositoryItem item : items.getItems(IProjectArea.ITEM_TYPE)) {
                rows.add(row(item, source).with("name", item.get("name")).with("archived", item.get("archived")).with("href", href(item))
                        .with("classification", classification()).with("uniqueId", uniqueId(item)));
            }
            break;
        case "ModifiedTeamArea":
            for (RepositoryItem item : items.getItems(ITeamArea.ITEM_TYPE)) {
                RepositoryItem.ProjectArea projectArea = projectArea(items, item);
                Map<ITeamAreaHandle, ITeamAreaHandle> parents = parents(projectArea);
                ITeamAreaHandle parent = parents.get(item.handle());
                String qualifiedName = "";
                for (IItemHandle area = item.handle(); area != null; area = parents.get(area)) {
                    qualifiedName = "/" + items.getItem(area.getItemId()).get("name") + qualifiedName;
                }
                rows.add(row(item, source).with("name", item.get("name")).with("archived", item.get("archived"))
                        .with("contextId", id(projectArea)).with("projectAreaItemId", id(projectArea)).with("qualifiedName", qualifiedName)
                        .with("parentTeamAreaItemId", parent == null ? null : parent.getItemId().getUuidValue()));
            }
            break;
        case "DevelopmentLine":
            for (RepositoryItem item : items.getItems(IDevelopmentLine.ITEM_TYPE)) {
                RepositoryItem.ProjectArea projectArea = projectArea(items, item);
                rows.add(row(item, source).with("name", item.get("name")).with("archived", item.get("archived")).with("startDate", item.get("startDate"))
                        .with("endDate", item.get("endDate")).with("projectAreaItemId", id(projectArea)).with("contextId", id(projectArea))
                        .with("href", href(item)));
            }
            break;
        case "Iteration":
            for (RepositoryItem item : items.getItems(IIteration.ITEM_TYPE)) {
                RepositoryItem line = items.getItem(((IItemHandle) item.get("developmentLine")).getItemId());
                RepositoryItem.ProjectArea projectArea = projectArea(items, line);
                rows.add(row(item, source).with("name", item.get("name")).with("id", item.get("id")).with("archived", item.get("archived"))
                        .with("hasDeliverable", item.get("hasDeliverable")).with("startDate", item.get("startDate")).with("endDate", item.get("endDate"))
                        .with("projectAreaItemId", id(projectArea)).with("developmentLineItemId", id(line))
                        .with("parentIterationItemId", item.get("parent") == null ? null : ((IItemHandle) item.get("parent")).getItemId().getUuidValue())
                        .with("contextId", id(projectArea)).with("href", href(item)));
            }
            break;
        case "ReadAccess":
            for (RepositoryItem item : items.getItems(IProjectArea.ITEM_TYPE)) {
                Set<IContributorHandle> readers = new LinkedHashSet<IContributorHandle>(Arrays.asList(((RepositoryItem.ProcessArea) item).getMembers()));
                for (RepositoryItem teamArea : items.getItems(ITeamArea.ITEM_TYPE)) {
                    if (projectArea(items, teamArea) == item) {
                        readers.addAll(Arrays.asList(((RepositoryItem.ProcessArea) teamArea).getMembers()));
                    }
                }
                for (IContributorHandle reader : readers) {
                    rows.add(new Row(modified(item)).with("contributorContextId", id(item))
                            .with("contributorUniqueId", uniqueId(items.getItem(reader.getItemId()))).with("DATASOURCE_ID", source));
                }
            }
            break;
        default:
            // the member and role views of project areas and team areas
            boolean project = view.startsWith("ProjectArea");
            String areaColumn = project ? "projectAreaItemId" : "teamAreaItemId";
            for (RepositoryItem item : items.getItems(project ? IProjectArea.ITEM_TYPE : ITeamArea.ITEM_TYPE)) {
                RepositoryItem.ProcessArea area = (RepositoryItem.ProcessArea) item;
                Set<String> roles = new LinkedHashSet<String>();
                for (IContributorHandle member : area.getMembers()) {
                    String memberId = uniqueId(items.getItem(member.getItemId()));
                    if (view.endsWith("AreaMember")) {
                        rows.add(new Row(modified(area)).with(areaColumn, id(area)).with("teamMemberUniqueId", memberId).with("DATASOURCE_ID", source));
                    }
                    for (String role : area.getRoles(member)) {
                        roles.add(role);
                        if (view.endsWith("RoleMember")) {
                            rows.add(new Row(modified(area)).with(areaColumn, id(area)).with("roleId", role).with("contributorUniqueId", memberId)
                                    .with("DATASOURCE_ID", source));
                        }
                    }
                }
                if (view.endsWith("AreaRole")) {
                    for (String role : roles) {
                        rows.add(new Row(modified(area)).with("modified", modified(area)).with(areaColumn, id(area)).with("roleId", role)
                                .with("roleName", role).with("DATASOURCE_ID", source));
                    }
                }
            }
        }
        return rows;
    }

    /** A row of an item: its id, modified time and data source. */
    private static Row row(RepositoryItem item, String source) {
        return new Row(modified(item)).with("itemId", id(item)).with("modified", modified(item)).with("DATASOURCE_ID", source);
    }

    private static Timestamp modified(RepositoryItem item) {
        return (Timestamp) item.get("modified");
    }

    private static String id(RepositoryItem item) {
        return item.getItemId().getUuidValue();
    }

    /** @return the project area of a team area or development line */
    private static RepositoryItem.ProjectArea projectArea(RepositoryItems items, RepositoryItem item) {
        return (RepositoryItem.ProjectArea) items.getItem(((IItemHandle) item.get("projectArea")).getItemId());
    }

    /** @return the parent of each team area of the project area that has one */
    private static Map<ITeamAreaHandle, ITeamAreaHandle> parents(RepositoryItem.ProjectArea projectArea) {
        Map<ITeamAreaHandle, ITeamAreaHandle> parents = new HashMap<ITeamAreaHandle, ITeamAreaHandle>();
        List<Object> open = new ArrayList<Object>(projectArea.getTeamAreaHierarchySnapshot().getRoots());
        while (!open.isEmpty()) {
            ITeamAreaHandle parent = (ITeamAreaHandle) open.remove(0);
            for (Object child : projectArea.getTeamAreaHierarchySnapshot().getChildren(parent)) {
                parents.put((ITeamAreaHandle) child, parent);
                open.add(child);
            }
        }
        return parents;
    }

    /** The project classification of this server's project areas, by its role and application type. */
    private String classification() {
        String type = server.getConfiguration().get("application.type", "");
        if (!server.getConfiguration().get("server.role", "jts").equals("application")) {
            return "JTS Project";
        }
        return type.contains("$cm") ? "RTC Project Area" : type.contains("$qm") ? "RQM Project" : type.contains("$rm") || type.contains("$rrc") ? "RRC Project" : null;
    }

    private String href(RepositoryItem item) {
        return server.getPublicUrl() + "resource/itemOid/" + item.getItemType().getNamespaceURI() + '.' + item.getItemType().getName() + '/' + id(item);
    }

    private String uniqueId(RepositoryItem item) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(href(item).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the data source's GUID: the root item id and the group name, cut to 36 characters */
    private static String guid(RepositoryItems items) {
        String guid = items.getRepositoryRoot().getItemId().getUuidValue() + GROUP;
        return guid.length() > 36 ? guid.substring(0, 36) : guid;
    }

    private static String format(Object value) {
        if (value == null) {
            return "\\N";
        }
        String text = value instanceof Date ? new Timestamp(((Date) value).getTime()).toString() : value.toString();
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }
}
