// Stand-in for the team server's API: the repository's items, read from the server folder's items file.
package com.ibm.team.server;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.ItemHandle;
import com.ibm.team.repository.common.internal.ItemType;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The repository's items, read at start from {@value #FILE} in the server folder (its format is
 * described at the top of the sample file, stubs/sample/jts/items.txt). Also holds the built-in
 * items: the repository root and the administrator contributor (user id ADMIN). Serves
 * {@link IRepositoryItemService}; {@link RepositoryQueries} runs queries over the items.
 */
public class RepositoryItems implements IRepositoryItemService {

    public static final String FILE = "items.txt";

    /** The type of the repository root item; an internal type, not in the item type registry. */
    static final IItemType ROOT_TYPE = new ItemType("com.ibm.team.repository", "RepositoryRoot", ItemHandle::new, null);

    /** All items, in file order, by item id. */
    private final Map<UUID, RepositoryItem> items = Collections.synchronizedMap(new LinkedHashMap<UUID, RepositoryItem>());

    /** Items by "kind:key" (see {@link #id(String, String)}), for references within the file. */
    private final Map<String, RepositoryItem> byKey = Collections.synchronizedMap(new HashMap<String, RepositoryItem>());

    private Path file;

    private RepositoryItem root;

    /** Reads the items file of the server's folder and registers the item and query services. */
    static RepositoryItems register(TeamServer server) throws IOException {
        RepositoryItems repository = new RepositoryItems();
        repository.file = server.getFolder().resolve(FILE);
        repository.load(repository.file, server.getFolder().toString());
        TeamServiceRegistry.INSTANCE.registerService(IRepositoryItemService.class, repository);
        TeamServiceRegistry.INSTANCE.registerService(IServerQueryService.class, new RepositoryQueries(repository));
        return repository;
    }

    /** @return the running server's items, or null when none are registered */
    static RepositoryItems current() {
        Object service = TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class);
        return service instanceof RepositoryItems ? (RepositoryItems) service : null;
    }

    /**
     * The properties argument is ignored and the stored item is returned whole, unlike the real
     * IRepositoryItemService, whose fetchItem loads only the named properties.
     */
    public IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException {
        RepositoryItem item = handle == null ? null : items.get(handle.getItemId());
        if (item == null || (handle.getItemType() != null && handle.getItemType() != item.getItemType())) {
            throw new ItemNotFoundException("No item " + handle);
        }
        return item;
    }

    public IItemHandle getRepositoryRoot() {
        return root.handle();
    }

    /** @return the items of that type, in file order */
    public List<RepositoryItem> getItems(IItemType itemType) {
        List<RepositoryItem> result = new ArrayList<RepositoryItem>();
        synchronized (items) {
            for (RepositoryItem item : items.values()) {
                if (item.getItemType() == itemType) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Adds a contributor, or changes the one of that user id, with its repository roles and
     * licenses, and writes it to the items file.
     */
    synchronized void addContributor(String userId, String name, String email, String roles, String licenses) throws IOException {
        RepositoryItem.Contributor item = new RepositoryItem.Contributor(id("contributor", userId), new Timestamp(System.currentTimeMillis()));
        item.set("userId", userId);
        item.set("name", name);
        item.set("emailAddress", email);
        item.set("archived", Boolean.FALSE);
        item.set("roles", roles);
        item.set("licenses", licenses);
        put("contributor:" + userId, item);
        Files.write(file, Collections.singletonList(String.format("contributor userId=%s name=\"%s\" email=%s roles=%s licenses=%s",
                userId, name, email, roles, licenses)), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** @return the item of that id, or null */
    public RepositoryItem getItem(UUID itemId) {
        return items.get(itemId);
    }

    /** @return the handle of the project area of that name, or null */
    public IProjectAreaHandle findProjectArea(String name) {
        RepositoryItem item = byKey.get("projectArea:" + name);
        return item == null ? null : (IProjectAreaHandle) item.handle();
    }

    /** @return the handle of the contributor with that user id, or null */
    public IContributorHandle findContributor(String userId) {
        RepositoryItem item = byKey.get("contributor:" + userId);
        return item == null ? null : (IContributorHandle) item.handle();
    }

    /**
     * @return a stable item id for an item of that kind and key: "_" and the URL-safe Base64 of
     *         the MD5 digest of "kind:key"
     */
    static UUID id(String kind, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((kind + ':' + key).getBytes(StandardCharsets.UTF_8));
            return UUID.valueOf('_' + Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- reading the file

    /** One line of the file: its kind, attributes, parent line and the item made from it. */
    private static final class Line {
        final int number;
        final int indent;
        final String kind;
        final Map<String, String> attributes;
        final Line parent;
        RepositoryItem item;
        String key;

        Line(int number, int indent, String kind, Map<String, String> attributes, Line parent) {
            this.number = number;
            this.indent = indent;
            this.kind = kind;
            this.attributes = attributes;
            this.parent = parent;
        }
    }

    private Timestamp defaultModified;

    private void load(Path file, String folder) throws IOException {
        boolean exists = Files.exists(file);
        defaultModified = new Timestamp(exists ? Files.getLastModifiedTime(file).toMillis() : System.currentTimeMillis());
        List<Line> lines = new ArrayList<Line>();
        if (exists) {
            List<Line> open = new ArrayList<Line>();
            int number = 0;
            for (String text : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                number++;
                String trimmed = text.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                int indent = text.indexOf(trimmed.charAt(0));
                while (!open.isEmpty() && open.get(open.size() - 1).indent >= indent) {
                    open.remove(open.size() - 1);
                }
                List<String> words = words(trimmed, file, number);
                Map<String, String> attributes = new LinkedHashMap<String, String>();
                for (String word : words.subList(1, words.size())) {
                    int index = word.indexOf('=');
                    attributes.put(index < 0 ? word : word.substring(0, index), index < 0 ? "true" : word.substring(index + 1));
                }
                Line line = new Line(number, indent, words.get(0), attributes, open.isEmpty() ? null : open.get(open.size() - 1));
                open.add(line);
                lines.add(line);
            }
        }
        // the built-in items first, then the file's, then the links that refer to them
        Line rootLine = null;
        for (Line line : lines) {
            if (line.kind.equals("root")) {
                rootLine = line;
            }
        }
        root = new RepositoryItem(ROOT_TYPE, rootLine != null && rootLine.attributes.containsKey("itemId")
                ? UUID.valueOf(rootLine.attributes.get("itemId")) : id("root", folder), defaultModified);
        items.put(root.getItemId(), root);
        RepositoryItem.Contributor admin = new RepositoryItem.Contributor(Contributor.ADMIN_UUID, defaultModified);
        admin.set("userId", "ADMIN");
        admin.set("name", "ADMIN");
        admin.set("archived", Boolean.FALSE);
        put("contributor:ADMIN", admin);
        for (Line line : lines) {
            if (!line.kind.equals("link") && !line.kind.equals("root")) {
                read(line, file);
            }
        }
        for (Line line : lines) {
            if (line.kind.equals("link")) {
                read(line, file);
            }
        }
    }

    private void read(Line line, Path file) throws IOException {
        String parentKind = line.parent == null ? null : line.parent.kind;
        String where = file.getFileName() + ":" + line.number + ": ";
        try {
            if (line.kind.equals("contributor") && parentKind == null) {
                String userId = required(line, "userId");
                RepositoryItem.Contributor item = new RepositoryItem.Contributor(id(line, "contributor", userId), modified(line));
                item.set("userId", userId);
                item.set("name", line.attributes.getOrDefault("name", userId));
                item.set("emailAddress", line.attributes.get("email"));
                item.set("archived", flag(line, "archived"));
                item.set("roles", line.attributes.get("roles"));
                item.set("licenses", line.attributes.get("licenses"));
                RepositoryItem previous = byKey.remove("contributor:" + userId);
                if (previous != null) {
                    items.remove(previous.getItemId());
                }
                create(line, "contributor", userId, item);
            } else if (line.kind.equals("projectArea") && parentKind == null) {
                String name = required(line, "name");
                RepositoryItem.ProjectArea item = new RepositoryItem.ProjectArea(id(line, "projectArea", name), modified(line));
                item.set("name", name);
                item.set("archived", flag(line, "archived"));
                String process = line.attributes.get("process");
                item.setProcessData(process == null ? null : Collections.singletonMap("processTemplateId", process));
                create(line, "projectArea", name, item);
            } else if (line.kind.equals("teamArea") && ("projectArea".equals(parentKind) || "teamArea".equals(parentKind))) {
                String name = required(line, "name");
                String key = line.parent.key + '/' + name;
                RepositoryItem.TeamArea item = new RepositoryItem.TeamArea(id(line, "teamArea", key), modified(line));
                item.set("name", name);
                item.set("archived", flag(line, "archived"));
                RepositoryItem.ProjectArea projectArea = projectArea(line);
                item.set("projectArea", projectArea.handle());
                projectArea.hierarchy().add(line.parent.kind.equals("teamArea") ? (ITeamAreaHandle) line.parent.item.handle() : null, (ITeamAreaHandle) item.handle());
                create(line, "teamArea", key, item);
            } else if (line.kind.equals("member") && ("projectArea".equals(parentKind) || "teamArea".equals(parentKind))) {
                String userId = required(line, "userId");
                IContributorHandle member = findContributor(userId);
                if (member == null) {
                    throw new IllegalArgumentException("no contributor " + userId);
                }
                String roles = line.attributes.getOrDefault("roles", "");
                ((RepositoryItem.ProcessArea) line.parent.item).addMember(member, roles.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(roles.split(",")));
            } else if (line.kind.equals("developmentLine") && "projectArea".equals(parentKind)) {
                String lineId = required(line, "id");
                String key = line.parent.key + '/' + lineId;
                RepositoryItem.DevelopmentLine item = new RepositoryItem.DevelopmentLine(id(line, "developmentLine", key), modified(line));
                item.set("id", lineId);
                item.set("name", line.attributes.getOrDefault("name", lineId));
                item.set("archived", flag(line, "archived"));
                item.set("startDate", time(line.attributes.get("start")));
                item.set("endDate", time(line.attributes.get("end")));
                item.set("projectArea", line.parent.item.handle());
                line.parent.item.add("developmentLines", (IDevelopmentLineHandle) item.handle());
                create(line, "developmentLine", key, item);
            } else if (line.kind.equals("iteration") && ("developmentLine".equals(parentKind) || "iteration".equals(parentKind))) {
                String iterationId = required(line, "id");
                String key = line.parent.key + '/' + iterationId;
                RepositoryItem.Iteration item = new RepositoryItem.Iteration(id(line, "iteration", key), modified(line));
                item.set("id", iterationId);
                item.set("name", line.attributes.getOrDefault("name", iterationId));
                item.set("archived", flag(line, "archived"));
                item.set("hasDeliverable", flag(line, "deliverable"));
                item.set("startDate", time(line.attributes.get("start")));
                item.set("endDate", time(line.attributes.get("end")));
                boolean top = line.parent.kind.equals("developmentLine");
                Line lineOfDevelopmentLine = line.parent;
                while (!lineOfDevelopmentLine.kind.equals("developmentLine")) {
                    lineOfDevelopmentLine = lineOfDevelopmentLine.parent;
                }
                item.set("developmentLine", lineOfDevelopmentLine.item.handle());
                item.set("parent", top ? null : line.parent.item.handle());
                line.parent.item.add(top ? "iterations" : "children", (IIterationHandle) item.handle());
                create(line, "iteration", key, item);
            } else if (line.kind.equals("link") && parentKind == null) {
                String type = required(line, "name");
                String source = required(line, "source");
                String target = required(line, "target");
                String key = type + ' ' + source + ' ' + target;
                RepositoryItem.Link item = new RepositoryItem.Link(id(line, "link", key), modified(line));
                item.set("name", type);
                item.set("sourceRef", linkEnd(key + " source", source));
                item.set("targetRef", linkEnd(key + " target", target));
                create(line, "link", key, item);
            } else {
                throw new IllegalArgumentException("unknown item kind " + line.kind + (parentKind == null ? "" : " under " + parentKind));
            }
        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw new IOException(where + e.getMessage(), e);
        }
    }

    /** A link end: a reference to an item ("kind:key") or a URI. */
    private Map<String, Object> linkEnd(String key, String value) {
        Map<String, Object> end = new LinkedHashMap<String, Object>();
        end.put("internalId", id("linkEnd", key));
        if (value.contains("://")) {
            end.put("uri", value);
            end.put("referencedItem", null);
        } else {
            RepositoryItem item = byKey.get(value);
            if (item == null) {
                throw new IllegalArgumentException("no item " + value);
            }
            end.put("uri", null);
            end.put("referencedItem", item.handle());
        }
        return end;
    }

    private RepositoryItem.ProjectArea projectArea(Line line) {
        Line l = line.parent;
        while (!l.kind.equals("projectArea")) {
            l = l.parent;
        }
        return (RepositoryItem.ProjectArea) l.item;
    }

    private void create(Line line, String kind, String key, RepositoryItem item) {
        if (byKey.containsKey(kind + ':' + key) || items.containsKey(item.getItemId())) {
            throw new IllegalArgumentException("a second " + kind + " " + key);
        }
        line.item = item;
        line.key = key;
        put(kind + ':' + key, item);
    }

    private void put(String key, RepositoryItem item) {
        byKey.put(key, item);
        items.put(item.getItemId(), item);
    }

    private static UUID id(Line line, String kind, String key) {
        String id = line.attributes.get("itemId");
        return id != null ? UUID.valueOf(id) : id(kind, key);
    }

    private static String required(Line line, String name) {
        String value = line.attributes.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(line.kind + " needs " + name + "=");
        }
        return value;
    }

    private static Boolean flag(Line line, String name) {
        return Boolean.valueOf(line.attributes.get(name));
    }

    private Timestamp modified(Line line) {
        String value = line.attributes.get("modified");
        return value == null ? defaultModified : time(value);
    }

    /** A date (2024-01-31, midnight UTC) or a time (2024-01-31T12:00:00Z); null for null. */
    private static Timestamp time(String value) {
        if (value == null) {
            return null;
        }
        Instant instant = value.length() == 10 ? LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant() : Instant.parse(value);
        return Timestamp.from(instant);
    }

    /** Words separated by blanks; a value in double quotes may hold blanks (name="Two words"). */
    private static List<String> words(String line, Path file, int number) throws IOException {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) {
                    words.add(word.toString());
                }
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (quoted) {
            throw new IOException(file.getFileName() + ":" + number + ": unbalanced quotes");
        }
        if (any) {
            words.add(word.toString());
        }
        return words;
    }
}
