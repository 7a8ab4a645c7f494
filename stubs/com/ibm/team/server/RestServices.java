// Stand-in for the team server's API: licenses, OAuth consumers and keys, configuration updates and mail.
package com.ibm.team.server;

import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.internal.IAdminRestService;
import com.ibm.team.repository.service.internal.ILicenseAdminRestService;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * From the server folder's properties: {@code licenses} (comma-separated license type ids),
 * {@code mail.enabled} and {@code mail.sender}. Mail is written to the server log. OAuth consumers
 * are recorded in the folder's {@value #CONSUMERS} file; keys and tokens are generated and never
 * checked.
 */
public class RestServices implements IAdminRestService, ILicenseAdminRestService, IOAuthRestService, IServerConfigurationRestService, IOAuthImplicitKeyService, IMailerService {

    static final String CONSUMERS = "oauth-consumers.txt";

    private static final Log LOG = LogFactory.getLog(RestServices.class);

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A string between double quotes, with its escapes. */
    private static final Pattern JSON_MEMBER = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final TeamServer server;

    private final Map<String, KeyAndSecret> keys = new HashMap<String, KeyAndSecret>();

    private RestServices(TeamServer server) {
        this.server = server;
    }

    static void register(TeamServer server) {
        RestServices services = new RestServices(server);
        for (Class<?> type : RestServices.class.getInterfaces()) {
            TeamServiceRegistry.INSTANCE.registerService(type, services);
        }
    }

    /** Adds the contributor, with the roles and the licenses to add of its JSON arguments, to the repository items. */
    public void postContributor(ParmsPostContributor parms) throws TeamRepositoryException {
        String licenses = parms.jsonLicenses == null ? "" : parms.jsonLicenses.replaceAll(".*\"add\"\\s*:\\s*\\[([^\\]]*)\\].*", "$1");
        try {
            RepositoryItems.current().addContributor(parms.userId, parms.name, parms.emailAddress, strings(parms.jsonRoles), strings(licenses));
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /** @return the strings of a JSON array, comma-separated */
    private static String strings(String json) {
        List<String> strings = new ArrayList<String>();
        Matcher matcher = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json == null ? "" : json);
        while (matcher.find()) {
            strings.add(matcher.group(1));
        }
        return String.join(",", strings);
    }

    public ILicensesInfo2 getLicenseInfo() {
        final List<IContributorLicenseType> types = new ArrayList<IContributorLicenseType>();
        for (final String id : server.getConfiguration().get("licenses", "").split(" *, *")) {
            if (!id.isEmpty()) {
                types.add(() -> id);
            }
        }
        return () -> types;
    }

    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    public String getGenerateNewSecret() {
        return random();
    }

    public String postRegisterNewConsumer(ParmsConsumerRegistration parms) throws TeamRepositoryException {
        String key = random();
        record(key + " registered: name=" + parms.name + " preAuthorizedUserId=" + parms.preAuthorizedUserId + " secretType=" + parms.secretType);
        return key;
    }

    public void postSetConsumerTrusted(ParmsConsumerTrust parms) throws TeamRepositoryException {
        record(parms.consumerKey + " trusted");
    }

    private synchronized void record(String line) throws TeamRepositoryException {
        Path file = server.getFolder().resolve(CONSUMERS);
        try {
            Files.write(file, Collections.singletonList(line), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        LOG.info("OAuth consumer " + line);
    }

    /** Applies each {name, value, serviceImplementationName} of the JSON array as the console's set does. */
    public void postConfigurationUpdates(ParamsConfigurationUpdates parms) throws TeamRepositoryException {
        for (String object : parms.updates.split("\\}")) {
            Map<String, String> members = new HashMap<String, String>();
            Matcher matcher = JSON_MEMBER.matcher(object);
            while (matcher.find()) {
                members.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
            }
            if (members.containsKey("name")) {
                server.getConfiguration().setServiceProperty(members.get("serviceImplementationName"), members.get("name"), members.get("value"));
            }
        }
    }

    public synchronized KeyAndSecret getKeyAndSecret(String consumerName, String userId) {
        String name = consumerName + '/' + userId;
        if (!keys.containsKey(name)) {
            keys.put(name, new KeyAndSecret(random(), random()));
        }
        return keys.get(name);
    }

    public String getAccessToken(String consumerKey, String userId) {
        return random();
    }

    public boolean isMailEnabled() {
        return Boolean.parseBoolean(server.getConfiguration().get("mail.enabled"));
    }

    public InternetAddress getDefaultSender() throws TeamRepositoryException {
        try {
            return new InternetAddress(server.getConfiguration().get("mail.sender", "server@localhost"));
        } catch (AddressException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * This stub only writes the sender, recipient, subject and plain body to the server log and
     * ignores htmlBody, whereas the server's real mailer service sends the message as mail.
     */
    public void sendMail(InternetAddress from, String to, String subject, String body, String htmlBody) {
        LOG.info("Mail from " + from + " to " + to + "\nSubject: " + subject + "\n\n" + body);
    }
}
