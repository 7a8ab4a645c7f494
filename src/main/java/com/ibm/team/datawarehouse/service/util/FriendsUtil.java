package com.ibm.team.datawarehouse.service.util;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;
import com.ibm.team.datawarehouse.common.internal.dto.EtlApplications;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;

public class FriendsUtil {

    public static final String PUBLIC_URL = "$public";
    public static final String JTS_URL = "$jts";
    public static final String RRC_URL = "$rrc";
    public static final String RM_URL = "$rm";
    public static final String QM_URL = "$qm";
    public static final String CCM_URL = "$cm";
    public static final String DM_URL = "$dm";
    public static final String RS_URL = "$rs";
    public static final String DCC_URL = "$dcc";

    private static final String RM_ROOTSERVICES_NAME = "oslc_rm:rmServiceProviders";

    private static final String SCM_ROOTSERVICES_NAME =  "oslc_scm:scmServiceProviders";

    private static final String QM_ROOTSERVICES_NAME = "oslc_qm:qmServiceProviders";

    private static final String AM_ROOTSERVICES_NAME = "oslc_am:amServiceProviders";

    private static final String RS_ROOTSERVICES_NAME = "sg:installed";

    private static final String DCC_ROOTSERVICES_NAME = "dcc:installed";



    private static final String RUN_REMOTE_SNAPSHOTS_SUFFIX = "service/com.ibm.team.reports.common.internal.service.IReportRestService/updateSnapshotsDataByPrecedence";
    private final static String GET_REPOSITORY_ITEMID_SUFFIX = "service/com.ibm.team.reports.common.internal.service.IReportRestService/repositoryRootItemId";

    /**
     * The url should end in a "/"
     */
    private static final String GET_JTS_FRIENDS_OF_TYPE_SUFFIX = "service/com.ibm.team.reports.common.internal.service.IReportRestService/registeredFriendsForApplicationType?type=";
    /**
     * The url should end in a "/" and the target ends in a "/"
     */
    private static final String GET_REPO_ROOT_ID_FROM_JTS_SUFFIX = "service/com.ibm.team.reports.common.internal.service.IReportRestService/repoRootIdForTarget?url=";

    /**
     * Gets application specific etl data
     */
	private final static String GET_APPLICATION_ETL_DATA = "service/com.ibm.team.reports.common.internal.service.IReportRestService/applicationEtlData";

	/**
	 * Gets etl data for all applications
	 */
	private final static String GET_ALL_APPLICATION_ETL_DATA = "service/com.ibm.team.reports.common.internal.service.IReportRestService/allApplicationEtlData";

	/**
	 * Performs diagnostics
	 */
	private static final String PERFORM_DIAGNOSTICS = "service/com.ibm.team.reports.common.internal.service.IReportRestService/performDataWarehouseDiagnostics";

	/**
	 * Gets value signalling if any etls are currently executing
	 */
	private final static String GET_ETLS_CURRENTLY_EXECUTING_SUFFIX = "service/com.ibm.team.reports.common.internal.service.IReportRestService/areEtlsCurrentlyExecuting";

	/**
	 * Map of VAR vs. friend service name
	 */
    private static Map<String, String> serverServiceMap;

    /**
     * Map of VAR vs. friend service exclusion name. If the exclusion is found an application of that VAR
     * will be deemed to not exist.
     */
    private static Map<String, String> serverServiceExclusionMap;

    static {
        // A type constant with no entry here, including $jts and $public, is treated as unknown,
        // and the lookup methods return false or null for it. $rrc and $rm both map to the same RM
        // service name and differ only by the exclusion below.
        serverServiceMap = new HashMap<String, String>();
        serverServiceMap.put(RRC_URL, RM_ROOTSERVICES_NAME);
        serverServiceMap.put(RM_URL, RM_ROOTSERVICES_NAME);
        serverServiceMap.put(CCM_URL, SCM_ROOTSERVICES_NAME);
        serverServiceMap.put(QM_URL, QM_ROOTSERVICES_NAME);
        serverServiceMap.put(DM_URL, AM_ROOTSERVICES_NAME);
        serverServiceMap.put(RS_URL, RS_ROOTSERVICES_NAME);
        serverServiceMap.put(DCC_URL, DCC_ROOTSERVICES_NAME);

        serverServiceExclusionMap = new HashMap<String, String>();
        // An application that publishes both the RM and the AM service providers is not counted as
        // $rrc. $rm has no exclusion, so the same application still counts as $rm.
        serverServiceExclusionMap.put(RRC_URL, AM_ROOTSERVICES_NAME);
    }

    private static JazzHttpClient jazzHttpClient;
    /**
     * Guards the lazy creation of jazzHttpClient and the reads of it in send, so all callers share
     * one client.
     */
    private static Object lock = new Object();

    
    @Override
    protected void finalize() throws Throwable {
    	if (jazzHttpClient != null) {
    		jazzHttpClient.getConnectionManager().shutdown();
    	}
    }
    
    
    /**
     * Returns a List of all registered apparently-accessible remote servers, both external and internal
     * 
     * @return Collection of all registered remote servers
     */
    public static List<IFriend> getServerFriends() {
        FriendsConfig fc = FriendsConfig.getFriendsConfig();
        if (fc != null) {
            return fc.getFriends();
        }
        // Immutable, so callers must not add to the list returned when no friends configuration
        // exists.
        return Collections.emptyList();
    }

    /**
     * @param includeExternal whether external applications are included
     * @return List of registered remote applications; external ones only if includeExternal is set
     */
    public static List<IFriend> getRegisteredApps(boolean includeExternal) {
        FriendsConfig fc = FriendsConfig.getFriendsConfig();
        List<IFriend> apps = new ArrayList<IFriend>();

        if (fc != null) {
            for (IFriend friend : fc.getFriends(true)) {
                if (includeExternal || friend.isInternal()) {
                    apps.add(friend);
                }
            }
            // A new mutable list when the configuration exists, while the no-configuration path
            // below returns an immutable empty list.
            return apps;
        }

        return Collections.emptyList();
    }

    /**
     * Returns the ALM application URLs for applications of the given type.
     * 
     * These are what you get from the public URI and should be used for OAUTH pattern matching. I.e. endpoints
     * with this as the root.
     * 
     * @param type should be one of the constants in this class, and is matched against application root services
     *            lookups
     * @return root urls of the registered applications of the given type
     */
    public static List<String> getRegisteredAppsOfType(final String type) {
        List<String> apps = new ArrayList<String>();

        // A null type yields an empty list, not an exception.
        if (type == null) {
            return apps;
        }

        List<IFriend> registeredApps = getRegisteredApps(false);
        for (IFriend app : registeredApps) {
            try {
                // serverOfType turns an HttpException into TeamRepositoryException, so an
                // unreachable application is skipped rather than failing the whole lookup.
                if (serverOfType(type, app.getRootServicesLocation().toString())) {
                    // The added URL is lower-cased and has "/rootservices" removed, by
                    // getRootUrlForFriend.
                    apps.add(getRootUrlForFriend(app));
                }
            } catch (TeamRepositoryException e) {
                // this application is not ready to communicate with
            }
        }

        return apps;
    }

    /**
     * @param _logger
     * @return whether at least 1 'legacy' RM application (pre v5) exists or not.
     */
    public static boolean areLegacyRMServersRegistered(final Log _logger) {
        List<IFriend> registeredApps = getRegisteredApps(false);
        _logger.info(new StringBuilder("Found ").append(registeredApps.size()).append(" registered applications") //$NON-NLS-1$ //$NON-NLS-2$
                .toString());
        for (IFriend app : registeredApps) {
            try {

                URI root = app.getRootServicesLocation();
                // Applications without a rootservices location are skipped.
                if (root == null) {
                    continue;
                }
                RootServicesUtil rs = RootServicesUtil.instance(root.toString());
                // init root services document.
                RootServicesUtil.IStatus status = rs.initRootServicesDoc();
                // Applications whose rootservices document cannot be initialised are treated as
                // not configured and skipped.
                if (!status.isOK()) {
                    // that application is currently not completely configured
                    continue;
                }
                _logger.info(new StringBuilder("Checking ").append(root).toString());
                String rmOslcProvider = rs.getService("http://open-services.net/xmlns/rm/1.0/", "rmServiceProviders");
                boolean isRM = (rmOslcProvider != null);
                if (isRM) {
                    String vMajor = rs.getService("http://open-services.net/xmlns/rm/1.0/", "majorVersion");
                    // A missing or non-numeric majorVersion throws here; the catch below logs it
                    // and moves on to the next application.
                    int major = Integer.parseInt(vMajor);
                    _logger.info(new StringBuilder("RM app detected with version ").append(major).toString());
                    if (major < 5) {
                        _logger.info("Legacy RM application detected");
                        // Stops at the first RM application with a major version below 5; later
                        // applications are not checked.
                        return isRM;
                    }
                }
            } catch (Exception e) {
                _logger.warn(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Check if at least one registered remote application of this type exists
     * 
     * @param serverVar var string representing the type looking for
     * @return true/false if this application has at least one remote server of this type registered
     */
    public static boolean hasServerFriend(final String serverVar) {
        // Unknown type constants, including null, answer false without contacting any friend.
        if (!serverServiceMap.containsKey(serverVar)) {
            return false;
        }

        String serviceName = serverServiceMap.get(serverVar);
        String excludedService = serverServiceExclusionMap.get(serverVar);

        FriendsConfig fc = FriendsConfig.getFriendsConfig();
        com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil rs = null;
        if (fc == null) {
            return false;
        }

        // The first internal friend that has the service and lacks the excluded service decides; a
        // friend throwing HttpException counts as not matching.
        for (IFriend friend : getRegisteredApps(false)) {
            rs = com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil.instance(friend.getRootServicesLocation().toString());
            try {
                if (rs.getService(serviceName) != null) {
                    if (excludedService == null || rs.getService(excludedService) == null) {
                        return true;
                    }
                }
            } catch (HttpException e) {
                // otherwise try the next friend
            }
        }
        return false;
    }

    /**
     * @param serverVar var string representing the type looking for
     * @param jtsUri name of the jts uri
     * @return true/false if this application has at least one remote server of this type registered
     * @throws IOException 
     */
    public static boolean jtsHasServerFriend(final String serverVar, final String jtsUri) throws IOException {
        if (!serverServiceMap.containsKey(serverVar)) {
            return false;
        }

        String serviceName = serverServiceMap.get(serverVar);
        String excludedService = serverServiceExclusionMap.get(serverVar);
        FriendsConfig fc = FriendsConfig.getFriendsConfig();
        com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil rs = null;
        if (fc == null) {
            return false;
        }

        // Each URL returned by the JTS is made to end in "/" so that "rootservices" can be
        // appended.
        for (String appUrl : getJtsRegisteredAppsOfType(jtsUri, serverVar)) {
        	if (!appUrl.endsWith("/")) {
        		appUrl += "/";
        	}
            rs = com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil.instance(appUrl + "rootservices");
            try {
                if (rs.getService(serviceName) != null) {
                    if (excludedService == null || rs.getService(excludedService) == null) {
                        return true;
                    }
                }
            } catch (HttpException e) {
                // otherwise try the next friend
            }
        }
        return false;

    }
    
    /**
     * Get a server friend given the var type string. May return <code>null</code> if no such server friend
     * 
     * @param serverVar var string representing the type looking for
     * @param includeExternal whether external applications are included
     * @return the server friend or null
     */
    public static IFriend getServerFriend(final String serverVar, boolean includeExternal) {
        if (!serverServiceMap.containsKey(serverVar)) {
            return null;
        }
        String serviceName = serverServiceMap.get(serverVar);
        String excludedService = serverServiceExclusionMap.get(serverVar);
        FriendsConfig fc = FriendsConfig.getFriendsConfig();
        com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil rs = null;
        if (fc == null) {
            return null;
        }
        // Returns the first match in the order getRegisteredApps yields friends, so with several
        // applications of one type the earlier one wins.
        for (IFriend friend : getRegisteredApps(includeExternal)) {
            rs = com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil.instance(friend.getRootServicesLocation().toString());
            try {
                if (rs.getService(serviceName) != null) {
                    if (excludedService == null || rs.getService(excludedService) == null) {
                        return friend;
                    }
                }
            } catch (HttpException e) {
                // otherwise try the next friend
            }
        }
        return null;
    }


    /**
     * @param jtsUri the root of the JTS
     * @return the JTS friend for the given URI or <code>null</code> if not found
     */
    public static IFriend getJtsFriend(final String jtsUri) {
        List<IFriend> friends = getServerFriends();
        String compare = jtsUri;
        if (!jtsUri.endsWith("/")) {
            compare = jtsUri.concat("/");
        }
        compare = compare.concat("rootservices");
        String friendUrl = null;
        // friends use the rootservices
        for (IFriend friend : friends) {
            friendUrl = friend.getRootServicesLocation().toString();

            try {
                // A substring match, so any friend whose rootservices URL contains the compared
                // URL qualifies; the first such friend is returned.
                if (UriUtil.normalize(friendUrl, false).toLowerCase(Locale.ENGLISH)
                        .contains(UriUtil.normalize(compare, false).toLowerCase(Locale.ENGLISH))) {
                    return friend;
                }
            } catch (URISyntaxException e) {
                // probably should never happen
            }
        }

        return null;
    }
    
    /**
     * @param friend
     * @return the Repository Root UUID of the given application Friend or <code>null</code> if not found
     * @throws IOException
     */
    public static String getRepositoryRootUUID(
            final IFriend friend) throws IOException {
        if (friend == null) {
            return null;
        }
        String url = getRootUrlForFriend(friend);
        if (!url.endsWith("/")) {
            url = url.concat("/");
        }
    
        HttpGet request = new HttpGet(url + GET_REPOSITORY_ITEMID_SUFFIX);
    
        HttpResponse response = send(request, friend, null);
        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
        BufferedReader in = new BufferedReader(reader);
        StringBuilder sb = new StringBuilder();
        String line = in.readLine();
    
        while (line != null) {
            sb.append(line);
            line = in.readLine();
        }
    
        String value = sb.toString();
        // The response is joined without line breaks, as readLine drops them, and only the text
        // between the first <value> and the first </value> is returned.
        if (!value.contains("<value>")) {
            return null;
        }
        return value.substring(value.indexOf("<value>") + "<value>".length(), value.indexOf("</value>"));
    }

    public static IFriend getFriendForUrl(final String url) {
        String compare = UriUtil.trimTrailingSlash(url);
        for (IFriend friend : getServerFriends()) {
            try {
                // compare normalized, lower-case urls
                String compareFriend = UriUtil.trimTrailingSlash(getRootUrlForFriend(friend));
                if (UriUtil.normalize(compare, false).toLowerCase(Locale.ENGLISH)
                        .contains(UriUtil.normalize(compareFriend, false).toLowerCase(Locale.ENGLISH))) {
                    return friend;
                }
            } catch (URISyntaxException e) {
                // probably should never happen
            }
        }

        return null;
    }

    /**
     * Find the internal registered application for the given public uri
     * 
     * @param url
     * @return the application or null if not found
     */
    public static IFriend getRegisteredAppForUrl(final String url) {
        String compare = UriUtil.trimTrailingSlash(url);
        for (IFriend friend : getRegisteredApps(false)) {
            try {
                // compare normalized, lower-case urls
                String compareFriend = UriUtil.trimTrailingSlash(getRootUrlForFriend(friend));
                if (UriUtil.normalize(compare, false).toLowerCase(Locale.ENGLISH)
                        .contains(UriUtil.normalize(compareFriend, false).toLowerCase(Locale.ENGLISH))) {
                    return friend;
                }
            } catch (URISyntaxException e) {
                // probably should never happen
            }
        }
        return null;
    }
    
	/**
	 * Fires send for the updateSnapshotsByPrecedence.
	 * 
	 * @param friend friend representing server to send the request to
	 * @param precedence for which snapshots to be updated
	 * @throws IOException	 
	 */
	public static void runSnapshotsForPrecedence(IFriend friend, IRemoteSnapshotService.Precedence precedence) throws IOException{
		String uri = friend.getRootServicesLocation().toString();
		// Strips the trailing "rootservices" to get the application root. Unlike
		// getRootUrlForFriend, the case of the URL is kept.
		if (uri.endsWith("rootservices")) {
			uri = uri.substring(0, uri.lastIndexOf("rootservices"));
		}
		if (!uri.endsWith("/")) {
			uri = uri.concat("/");
		}
		HttpPost request = new HttpPost(uri + RUN_REMOTE_SNAPSHOTS_SUFFIX);
		// The precedence is sent by its toString form as a form-encoded body.
		String content = new StringBuilder("precedence=").append(precedence).toString();
		StringEntity contentEntity = new StringEntity(content);
		contentEntity.setContentType("application/x-www-form-urlencoded");
		request.setEntity(contentEntity);
		// A socket timeout of 0 means no read timeout, so the call waits until the remote snapshot
		// update finishes.
		request.getParams().setParameter("http.socket.timeout", 0);
		HttpResponse response = send(request, friend, null);
		// Consuming the entity releases the connection back to the shared client.
		EntityUtils.consume(response.getEntity());
	}

    /**
     * @param jtsUri
     * @param type
     * @return list of registered application urls on the given jts
     * @throws IOException 
     */
    public static List<String> getJtsRegisteredAppsOfType(final String jtsUri, final String type) throws IOException {
        List<String> apps = new ArrayList<String>();
	    IFriend jts = getJtsFriend(jtsUri);
	    // An unknown JTS or a null type yields an empty list without any request.
	    if (jts == null || type == null) {
	    	return apps;
	    }

		// jtsUri is joined directly to the path, so it must already end in "/".
		HttpGet request = new HttpGet(jtsUri + GET_JTS_FRIENDS_OF_TYPE_SUFFIX + type);

	    HttpResponse response = send(request, jts, null);
	    InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
	    BufferedReader in = new BufferedReader(reader);
	    StringBuilder sb = new StringBuilder();
	    String line = in.readLine();
	
	    while (line != null) {
	        sb.append(line);
	        line = in.readLine();
	    }
	    
	    String value = sb.toString();
	    // Example: "<r><values>a</values><values>b</values></r>" splits into "<r>", "a</values>"
	    // and "b</values></r>", which yield "a" and "b". Pieces without a closing tag are ignored.
	    String[] values = value.split("<values>");
	    for (int i = 0; i < values.length; i++) {
	    	if (values[i].contains("</values>")) {
				apps.add(values[i].substring(0, values[i].indexOf("</values>")));
	    	}
		}
		
        return apps;
    }

    /**
     * Find the repo root UUID from the JTS
     * @param jtsUri - the JTS root URI (e.g. http://jts.example:9080/jts)
     * @param targetUri - the app url getting repo for
     * @return uuid for the repo of the given url
     * @throws IOException 
     */
    public static String getRepoRootUUIDFromJts(final String jtsUri, final String targetUri) throws IOException {
		IFriend jts = getJtsFriend(jtsUri);
	    if (jts == null || targetUri == null) {
	    	return null;
	    }
	    String jts_uri = jtsUri;
	    if (!jtsUri.endsWith("/")) {
	    	jts_uri = jtsUri.concat("/");
	    }
	    // The target URL goes into a query parameter, so it is UTF-8 form-encoded to keep its own
	    // "/", ":" and "?" from breaking the request URL.
	    String target_encoded = URLEncoder.encode(targetUri, "UTF-8");
	    
		HttpGet request = new HttpGet(jts_uri + GET_REPO_ROOT_ID_FROM_JTS_SUFFIX + target_encoded);
		

	    HttpResponse response = send(request, jts, null);
	    InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
	    BufferedReader in = new BufferedReader(reader);
	    StringBuilder sb = new StringBuilder();
	    String line = in.readLine();
	
	    while (line != null) {
	        sb.append(line);
	        line = in.readLine();
	    }
	    
	    String value = sb.toString();
	    if (!value.contains("<value>")) {
	    	return null;
	    }
	    return value.substring(value.indexOf("<value>") + "<value>".length(), value.indexOf("</value>"));
    }

    /**
     * Sends a REST request to a remote application.
     * 
     * @param request request to send
     * @param friend friend for request sent to
     * @param accessToken the consumer access token for the friend, or null to use empty access token
     * @return the response
     * @throws OAuthRequestException
     * @throws IOException
     */
    public static HttpResponse send(final HttpUriRequest request, final IFriend friend,
            final OAuthAccessToken accessToken) throws OAuthRequestException, IOException {
        HttpContext httpContext = getHttpClient().createDefaultHttpContext();
        OAuthConsumerProperties consumer = new OAuthConsumerProperties(friend.getOauthConsumerKey(),
                friend.getOauthConsumerSecret());

        // With no access token, an empty token pair is set, so the request is signed with the
        // friend's consumer key and secret only.
        OAuthContextUtil.setOAuthAccessToken(httpContext, accessToken == null ? new OAuthAccessToken("", "") //$NON-NLS-1$ //$NON-NLS-2$
                : accessToken);
        OAuthContextUtil.setOAuthConsumerProperties(httpContext, consumer);

        // getHttpClient above has already created the client; reading it under the same lock keeps
        // this read in step with that creation.
        JazzHttpClient client;
        synchronized(lock) {
        client = jazzHttpClient;
        }
        return client.execute(request, httpContext);
    }

    /**
     * Sends a REST request to a remote application.
     * 
     * @param request request to send
     * @param consumerProperties consumer properties 
     * @param accessToken access token
     * @return the response
     * @throws OAuthRequestException
     * @throws IOException
     */
    public static HttpResponse send(final HttpUriRequest request,final OAuthConsumerProperties consumerProperties,
            final OAuthAccessToken accessToken) throws OAuthRequestException, IOException {
        HttpContext httpContext = getHttpClient().createDefaultHttpContext();
        OAuthContextUtil.setOAuthAccessToken(httpContext, accessToken == null ? new OAuthAccessToken("", "") //$NON-NLS-1$ //$NON-NLS-2$
                : accessToken);
        OAuthContextUtil.setOAuthConsumerProperties(httpContext, consumerProperties);

        JazzHttpClient client;
        synchronized(lock) {
         client = jazzHttpClient;
        }
        return client.execute(request, httpContext);
    }

    /**
     * Given a server var type look up the remote server URL.
     * 
     * This the actual JTS or the public URL.
     * 
     * @param serverVar
     * @param serverDescriptionService
     * @return the url or null if server not found
     */
    public static String lookupServerUrl(final String serverVar, final IServerDescriptionService serverDescriptionService) {
        // $jts and $public come from the local server description; every other type is looked up
        // through the internal friends.
        if (serverVar.compareTo(JTS_URL) == 0) {
            return serverDescriptionService.getJazzTeamServerURI();
        } else if (serverVar.compareTo(PUBLIC_URL) == 0) {
            return serverDescriptionService.getPublicUriRoot();
        } else {
            String serviceName = serverServiceMap.get(serverVar);
            String excludedService = serverServiceExclusionMap.get(serverVar);
            FriendsConfig fc = FriendsConfig.getFriendsConfig();
            com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil rs = null;
            if (fc == null) {
                return null;
            }
            for (IFriend friend : getRegisteredApps(false)) {
                rs = com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil.instance(friend.getRootServicesLocation().toString());
                try {
                    if (rs.getService(serviceName) != null) {
                        if (excludedService == null || rs.getService(excludedService) == null) {
                            return getRootUrlForFriend(friend);
                        }
                    }
                } catch (HttpException e) {
                    // otherwise try the next friend
                }
            }
        }
        return null;
    }

    /**
     * @param type
     * @param publicUri
     * @return true if the given public URI is of the given type
     */
    public static boolean isServerOfType(String type, String publicUri) {
        // check if server of the given type
        if ((type == null || publicUri == null) || !serverServiceMap.containsKey(type)) {
            return false;
        }

        // Builds the rootservices URL from the public root. An HttpException here means "not this
        // type" and gives false, whereas serverOfType rethrows it.
        if (!publicUri.endsWith("/")) {
            publicUri = publicUri + "/";
        }

        com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil rs = com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil.instance(publicUri + "rootservices");
        try {
            if (rs.getService(serverServiceMap.get(type)) != null) {
                String excludedService = serverServiceExclusionMap.get(type);
                if (excludedService == null || rs.getService(excludedService) == null) {
                    return true;
                }
            }
        } catch (HttpException e) {
            // otherwise it is not this type
        }
        return false;
    }
    
    /**
     * Executes REST API at server to get etl data for the given application
     * @param url url of application to get etl data for
     * @return EtlApplicationData instance containing etl data for the application or <code>null</code> if url invalid
     * @throws IOException
     */
    public static IEtlApplicationData getEtlApplicationData(final String url) throws IOException {
		// The URL must belong to a configured friend, but the request goes to the URL as given,
		// with "/" appended, not to the friend's root.
		IFriend friend = getFriendForUrl(url);
		if (friend == null) {
			return null;
		}

		String remoteUrl = url;
		if (!remoteUrl.endsWith("/")) {
			remoteUrl = remoteUrl + "/";
		}

		HttpGet request = new HttpGet(remoteUrl + GET_APPLICATION_ETL_DATA);

		HttpResponse response = send(request, friend, null);
		InputStreamReader reader = new InputStreamReader(response.getEntity()
				.getContent());
		BufferedReader in = new BufferedReader(reader);
		StringBuilder sb = new StringBuilder();
		String line = in.readLine();

		while (line != null) {
			sb.append(line);
			line = in.readLine();
		}

		String value = sb.toString(); // XMI of the application etl data object
		if (!value.contains("<value>")) {
			return null;
		}
		// Only the text between the first <value> and the first </value> is deserialized.
		value = value.substring(value.indexOf("<value>") + "<value>".length(),
				value.indexOf("</value>"));

		return deserializeEtlApplicationData(value);
	}
    
    /**
     * @param jtsUri friend of the jts
     * @return EtlApplications instance containing etl data for all applications or <code>null</code> if any error
     */
	public static EtlApplications getAllEtlApplicationData(final String jtsUri) {
		IFriend friend = getJtsFriend(jtsUri);
		if (friend == null) {
			return null;
		}

		String value = null;
		try {
			// jtsUri is joined directly to the path, so it must already end in "/".
			HttpGet request = new HttpGet(jtsUri + GET_ALL_APPLICATION_ETL_DATA);
	
			HttpResponse response = send(request, friend, null);
			InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
			BufferedReader in = new BufferedReader(reader);
			StringBuilder sb = new StringBuilder();
			String line = in.readLine();
	
			while (line != null) {
				sb.append(line);
				line = in.readLine();
			}
	
			value = sb.toString(); // XMI of the application etl data object
		} catch (IOException e) {
			// Any transport or deserialization failure returns null here, whereas
			// getEtlApplicationData throws IOException.
			return null;
		}
		
		if (!value.contains("<value>")) {
			return null;
		}
		try {
			return deserializeEtlApplications(value.substring(value.indexOf("<value>") + "<value>".length(), value.indexOf("</value>")));
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Executes diagnostics of DW service on the given friend
	 * @param friend application to execute diagnostics on
	 * @return true if request sent successfully
	 */
	public static boolean performDiagnostics(IFriend friend) {
		try {
			String baseUrl = getRootUrlForFriend(friend);
			if (!baseUrl.endsWith("/")) {
				baseUrl += "/";
			}
			HttpGet request = new HttpGet(baseUrl + PERFORM_DIAGNOSTICS);
			HttpResponse response = send(request, friend, null);
			// Consuming the entity releases the connection; the response status is not inspected,
			// so any completed exchange returns true.
			EntityUtils.consume(response.getEntity());
		} catch (IOException e) {
			return false;
		}
		// not checking result of command at this time
		return true;
	}

	/**
	 * Executes DW REST service to check ETL status of the given application
	 * @param friend  application to check
	 * @return true if any etls are executing
	 * @throws IOException
	 */
    public static boolean areEtlsCurrentlyExecuting(final IFriend friend) throws IOException {
        if (friend == null) {
            return false;
        }
        String url = getRootUrlForFriend(friend);
        if (!url.endsWith("/")) {
            url = url.concat("/");
        }
        HttpGet request = new HttpGet(url + GET_ETLS_CURRENTLY_EXECUTING_SUFFIX);
        HttpResponse response;
        InputStreamReader reader;
        BufferedReader in;
        StringBuilder sb = new StringBuilder();
        try {
            // A first IOException leads to exactly one more attempt below with a fresh buffer; if
            // that attempt also fails, the IOException propagates.
            response = send(request, friend, null);
            reader = new InputStreamReader(response.getEntity().getContent());
            in = new BufferedReader(reader);
            String line = in.readLine();
            while (line != null) {
                sb.append(line);
                line = in.readLine();
            }
        } catch (IOException e) {
            response = send(request, friend, null);
            reader = new InputStreamReader(response.getEntity().getContent());
            in = new BufferedReader(reader);
            sb = new StringBuilder();
            String line = in.readLine();
            while (line != null) {
                sb.append(line);
                line = in.readLine();
            }
        }
        String value = sb.toString();
        if (!value.contains("<value>")) {
            return false;
        }
        // Anything other than "true", ignoring case, between the value tags yields false.
        return Boolean.parseBoolean(value.substring(value.indexOf("<value>") + "<value>".length(), value.indexOf("</value>")));
    }

    /**
     * @return the root url of the given friend
     */
    public static String getRootUrlForFriend(IFriend friend) {
        return friend.getRootServicesLocation().toString().toLowerCase(Locale.ENGLISH).replace("/rootservices", "");
    }

    /**
     * @param data to desearialize
     * @return EtlApplicationData instance containing etl data for the application
     * @throws IOException
     */
    private static IEtlApplicationData deserializeEtlApplicationData(String data) throws IOException {
		// The payload arrives URL-encoded inside the value element and is decoded before parsing.
		// getBytes uses the platform default charset.
		data = URLDecoder.decode(data, "UTF-8");
		ByteArrayInputStream stream = new ByteArrayInputStream(data.getBytes());
		XMLResourceFactoryImpl factory = new XMLResourceFactoryImpl();
		Resource resource = factory.createResource(org.eclipse.emf.common.util.URI.createURI(new String())); 
		resource.load(stream, xmlLoadOptions());
		// Only the first root object of the resource is returned, cast to the expected type; a
		// different root type fails with ClassCastException.
		return (IEtlApplicationData) resource.getContents().get(0);
    }

    /**
     * @param data to deserialize
     * @return EtlApplications instance
     * @throws IOException
     */
    private static EtlApplications deserializeEtlApplications(String data) throws IOException {
		data = URLDecoder.decode(data, "UTF-8");
		ByteArrayInputStream stream = new ByteArrayInputStream(data.getBytes());
		XMLResourceFactoryImpl factory = new XMLResourceFactoryImpl();
		Resource resource = factory.createResource(org.eclipse.emf.common.util.URI.createURI(new String())); 
		resource.load(stream, xmlLoadOptions());
		return (EtlApplications) resource.getContents().get(0);
    }

    /**
     * @return load options that keep the XML parser from processing DOCTYPE declarations
     */
    private static Map<String, Object> xmlLoadOptions() {
        Map<String, Boolean> parserFeatures = new HashMap<String, Boolean>();
        // The parser rejects any document that contains a DOCTYPE, so no entity declarations from
        // a remote response are processed.
        parserFeatures.put("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
        Map<String, Object> options = new HashMap<String, Object>();
        options.put(XMLResource.OPTION_PARSER_FEATURES, parserFeatures);
        return options;
    }

    /**
     * @param type
     * @param rootServicesUri
     * @return true if application of the given type at the given public URI
     * @throws TeamRepositoryException
     */
    private static boolean serverOfType(String type, String rootServicesUri) throws TeamRepositoryException {
        // check if server of the given type
        if ((type == null || rootServicesUri == null) || !serverServiceMap.containsKey(type)) {
            // not handled type
            return false;
        }

        // Unlike isServerOfType, the argument is already the full rootservices URL.
        com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil rs = com.ibm.team.datawarehouse.service.internal.util.RootServicesUtil.instance(rootServicesUri);

        try {
            if (rs.getService(serverServiceMap.get(type)) != null) {
                String excludedService = serverServiceExclusionMap.get(type);
                if (excludedService == null || rs.getService(excludedService) == null) {
                    return true;
                }
            }
        } catch (HttpException e) {
            // Wrapped so that callers such as getRegisteredAppsOfType can skip the application on
            // one checked exception type.
            throw new TeamRepositoryException(e);
        }
        return false;
    }

    /**
     * Get singleton instance of Jazz HTTP client.
     * 
     * @return instance of Jazz HTTP client
     */
    private static JazzHttpClient getHttpClient() {
    	synchronized(lock) {
	        // Created once on first use; every later caller gets the same client until the process
	        // ends.
	        if (jazzHttpClient == null) {
	            jazzHttpClient = HttpClientBuilder.buildOAuthProviderClient();
	        }
    	}
        return jazzHttpClient;
    }
}
