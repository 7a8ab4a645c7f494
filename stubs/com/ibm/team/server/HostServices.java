// Stand-in for the team server's API: the host's own services (description, time, permissions, sessions, distributed values).
package com.ibm.team.server;

import com.ibm.team.jfs.app.distributed.IValueSerializer;
import com.ibm.team.jfs.app.friendsconfig.Friend;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IUrlAliasMappingService;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The host's own services, from the server folder's properties: {@code server.role} (jts,
 * application or standalone), {@code jts.url}, {@code public.url}, {@code url.aliases}, {@code read.only},
 * {@code user.id} and {@code user.roles} (the current user and the roles it holds), {@code friends}
 * (the friends configuration, see {@link #friends(String)}).
 */
public class HostServices implements IServerDescriptionService, ITimeService, IReadOnlyModeService, IPermissionService,
        IImpersonationService, IDistributedOperationService, IComponentMetadataProviderManagerService, IUrlAliasMappingService {

    /** The contributor a thread runs as; the configured user when none is set. */
    private static final ThreadLocal<IContributorHandle> SESSION = new ThreadLocal<IContributorHandle>();

    private final TeamServer server;

    private final Map<String, byte[]> values = new HashMap<String, byte[]>();

    private final Map<String, GenerationContext> contexts = new HashMap<String, GenerationContext>();

    private HostServices(TeamServer server) {
        this.server = server;
    }

    static void register(TeamServer server) {
        HostServices services = new HostServices(server);
        for (Class<?> type : HostServices.class.getInterfaces()) {
            TeamServiceRegistry.INSTANCE.registerService(type, services);
        }
        FriendsConfig.setFriendsConfig(new FriendsConfig(friends(server.getConfiguration().get("friends", ""))));
    }

    /**
     * The friends of {@code friends}: entries separated by ';', each
     * {@code <title>,<rootservices URL>,<consumer key>,<consumer secret>[,external]}; none when empty.
     */
    static List<IFriend> friends(String value) {
        List<IFriend> friends = new ArrayList<IFriend>();
        for (String entry : value.split(";")) {
            String[] fields = entry.trim().split(" *, *");
            if (fields.length >= 4) {
                friends.add(new Friend(fields[0], URI.create(fields[1]), fields[2], fields[3], !(fields.length > 4 && fields[4].equals("external"))));
            } else if (!entry.trim().isEmpty()) {
                throw new IllegalArgumentException("Not a friend: " + entry);
            }
        }
        return friends;
    }

    private String role() {
        return server.getConfiguration().get("server.role", "jts");
    }

    public boolean isThisJazzTeamServer() {
        return role().equals("jts");
    }

    public boolean isThisStandalone() {
        return role().equals("standalone");
    }

    public boolean isThisApplication() {
        return role().equals("application");
    }

    public String getJazzTeamServerURI() {
        return server.getConfiguration().get("jts.url", server.getPublicUrl());
    }

    public String getPublicUriRoot() {
        return server.getPublicUrl();
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public boolean isReadOnlyMode() {
        return Boolean.parseBoolean(server.getConfiguration().get("read.only"));
    }

    /** @return the contributor the current thread runs as */
    public static IContributorHandle currentContributor() {
        IContributorHandle contributor = SESSION.get();
        return contributor != null ? contributor : contributor(TeamServer.current().getConfiguration().get("user.id", "admin"));
    }

    /** Runs the host's own work, its scheduled and post-transaction tasks, as the server: the administrator. */
    static void runAsServer(Runnable work) {
        IContributorHandle previous = SESSION.get();
        SESSION.set((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null));
        try {
            work.run();
        } finally {
            SESSION.set(previous);
        }
    }

    /** @return the contributor of that user id: its item's handle, or one whose id derives from the user id */
    static IContributorHandle contributor(String userId) {
        RepositoryItems items = RepositoryItems.current();
        IContributorHandle contributor = items == null ? null : items.findContributor(userId);
        if (contributor != null) {
            return contributor;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(userId.getBytes(StandardCharsets.UTF_8));
            UUID id = UUID.valueOf('_' + Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
            return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(id, null);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The administrator may do anything; anyone else needs the role in {@code user.roles}. */
    public void assertPermission(String permission) throws TeamRepositoryException {
        if (currentContributor().getItemId().equals(Contributor.ADMIN_UUID)) {
            return;
        }
        if (!Arrays.asList(server.getConfiguration().get("user.roles", "").split(" *, *")).contains(permission)) {
            throw new TeamRepositoryException("Permission denied: the user " + server.getConfiguration().get("user.id", "admin") + " lacks " + permission);
        }
    }

    public void runAs(IContributorHandle contributor, ImpersonationRunnable runnable) throws ExecutionException {
        IContributorHandle previous = SESSION.get();
        SESSION.set(contributor);
        try {
            runnable.run();
        } catch (Exception e) {
            throw new ExecutionException(e);
        } finally {
            SESSION.set(previous);
        }
    }

    /** A value shared by all nodes, here held in memory in its serialized form. */
    public <V> IDistributedValue<V> getValueHolder(final String key, final IValueSerializer<V> serializer) {
        return new IDistributedValue<V>() {
            public V get() throws TeamRepositoryException {
                synchronized (values) {
                    try {
                        return serializer.deserialize(values.get(key));
                    } catch (IOException e) {
                        throw new TeamRepositoryException(e);
                    }
                }
            }

            public boolean compareAndSet(V expect, V update) throws TeamRepositoryException {
                synchronized (values) {
                    try {
                        if (!Arrays.equals(values.get(key), serializer.serialize(expect))) {
                            return false;
                        }
                        values.put(key, serializer.serialize(update));
                        return true;
                    } catch (IOException e) {
                        throw new TeamRepositoryException(e);
                    }
                }
            }
        };
    }

    public synchronized GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) {
        GenerationContext context = contexts.get(logicalSchemaName);
        if (context == null) {
            context = new GenerationContext(logicalSchemaName);
            contexts.put(logicalSchemaName, context);
        }
        return context;
    }

    /**
     * The URL where that URL is reached: {@code url.aliases} holds entries {@code <url>=<alias>},
     * separated by ';', and a URL that starts with an entry's URL gets its alias instead; other
     * URLs map to themselves.
     */
    public String getMappedUrlAlias(String url) {
        for (String entry : server.getConfiguration().get("url.aliases", "").split(";")) {
            int index = entry.indexOf('=');
            String prefix = index < 0 ? "" : entry.substring(0, index).trim();
            if (!prefix.isEmpty() && url.startsWith(prefix)) {
                return entry.substring(index + 1).trim() + url.substring(prefix.length());
            }
        }
        return url;
    }

    /** @return the handle of the project area of that name, or null */
    static IItemHandle findProjectArea(String name) {
        RepositoryItems items = RepositoryItems.current();
        return items == null ? null : items.findProjectArea(name);
    }
}
