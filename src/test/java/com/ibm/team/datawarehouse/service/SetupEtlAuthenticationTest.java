/*
 * Starts a server whose appended licenses line names the data collector license and one more,
 * POSTs to the setup service under the server's public URL, and checks the results in the server
 * folder's files and in the metadata service.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The modelled REST call that sets up the ETL's authentication: a contributor, a trusted OAuth
 * consumer and the ETL settings.
 */
public class SetupEtlAuthenticationTest extends ServerTestSupport {

    @Test
    public void setupCreatesTheEtlUserAndItsCredentials() throws Exception {
        // The line is appended to server.properties after server.port=0 and public.url=, so the
        // test does not need to pick a port or URL itself.
        startServer("licenses=com.ibm.team.clm.datacollector,other.license");
        HttpURLConnection post = (HttpURLConnection) new URL(server.getPublicUrl()
                + "service/com.ibm.team.datawarehouse.service.internal.IDataWarehouseSetupRESTService/setupEtlAuthentication").openConnection();
        post.setRequestMethod("POST");
        assertEquals(200, post.getResponseCode());

        List<String> items = Files.readAllLines(server.getFolder().resolve("items.txt"), StandardCharsets.UTF_8);
        // matches() must fit the whole line, so the ETL user must be the last item written, and
        // its licenses must end with the data collector license alone; other.license must not
        // follow it.
        assertTrue(items.get(items.size() - 1).matches("contributor userId=etl_user .* roles=JazzAdmins licenses=com.ibm.team.clm.datacollector"));
        IMetaDataService metaData = service(IMetaDataService.class);
        assertEquals(IInternalDataWarehouseService.ProviderType.remote, metaData.getProviderType());
        assertEquals(IInternalDataWarehouseService.AuthType.jts, metaData.getXdcAuthType());
        String consumers = new String(Files.readAllBytes(server.getFolder().resolve("oauth-consumers.txt")), StandardCharsets.UTF_8);
        // Links the consumer to the user: the file must name the ETL user that the metadata
        // reports, followed by " trusted".
        assertTrue(consumers.contains(metaData.getEtlUser() + " trusted"));
    }
}
