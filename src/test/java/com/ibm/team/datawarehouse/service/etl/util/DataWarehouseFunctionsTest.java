/*
 * Tests the static helpers of DataWarehouseFunctions without a server: removing a URL's default
 * port, the MD5 digest, renaming a public URI throughout a table, and building schema names from a
 * prefix. The rename test builds its table in an in-memory Derby database and hands the connection
 * to renamePublicURI through a proxy context.
 */
package com.ibm.team.datawarehouse.service.etl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.datawarehouse.service.etl.AbstractRemoteServerRenameService;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

/**
 * The URL and schema-name rules the fix-up, rename and ETL jobs rest on.
 */
public class DataWarehouseFunctionsTest {

    @Test
    public void removesOnlyTheSchemesDefaultPort() {
        // A port is removed only when it is the default for the URL's own scheme, 80 for http or
        // 443 for https; 80 on https and 8080 on http are kept.
        assertEquals("http://localhost/jts/x", DataWarehouseFunctions.removeDefaultPort("http://localhost:80/jts/x"));
        assertEquals("https://host.example", DataWarehouseFunctions.removeDefaultPort("https://host.example:443"));
        assertEquals("https://host:80/jts", DataWarehouseFunctions.removeDefaultPort("https://host:80/jts"));
        assertEquals("http://host:8080/jts", DataWarehouseFunctions.removeDefaultPort("http://host:8080/jts"));
    }

    @Test
    public void digestIsTheHexMd5OfTheUrl() {
        // The digest is expected as 32 lowercase hex digits, for the empty string as for a URL.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", DataWarehouseFunctions.convertToMD5(""));
        assertEquals(32, DataWarehouseFunctions.convertToMD5("http://localhost:9080/jts/").length());
    }

    /** More values than one batch, renamed to a root that begins with the old one: each is rewritten once. */
    @Test
    public void renameRewritesEachValueOnceAcrossBatches() throws Exception {
        // The in-memory database named rename is created on connect and is kept only in memory,
        // never on disk.
        try (Connection connection = DriverManager.getConnection("jdbc:derby:memory:rename;create=true");
                Statement statement = connection.createStatement()) {
            // DIGEST starts as null in every row; only URL is filled below.
            statement.execute("CREATE TABLE S.T (URL VARCHAR(100) PRIMARY KEY, DIGEST VARCHAR(32))");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO S.T (URL) VALUES (?)")) {
                // The loop runs from 0 to 50000 inclusive, which gives the 50001 rows the count
                // below expects.
                for (int i = 0; i <= 50000; i++) {
                    insert.setString(1, "http://old/jts/" + i);
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            // The proxy answers every call on the context, whatever the method, with this
            // connection, so renamePublicURI works on the same database that the test then
            // queries.
            AbstractRemoteServerRenameService.IContext context = (AbstractRemoteServerRenameService.IContext) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] { AbstractRemoteServerRenameService.IContext.class }, (proxy, method, args) -> connection);
            assertTrue(DataWarehouseFunctions.renamePublicURI(context, "http://old/jts/", "http://old/jts/new/", "S", "T", "URL", "DIGEST",
                    LogFactory.getLog(getClass())));
            try (ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM S.T WHERE URL LIKE 'http://old/jts/new/%' AND URL NOT LIKE '%/new/new/%'")) {
                result.next();
                assertEquals(50001, result.getInt(1));
            }
        }
    }

    @Test
    public void schemaNamesFollowThePrefix() {
        // An empty or null prefix gives bare names, CONFIG and RIODS; a prefix X is joined with an
        // underscore, and the config name then becomes CFG: X_CFG, X_CALM, X_DW.
        assertEquals("CONFIG", DataWarehouseFunctions.getConfigSchema(""));
        assertEquals("RIODS", DataWarehouseFunctions.getOdsSchema(null));
        assertEquals("X_CFG", DataWarehouseFunctions.getConfigSchema("X"));
        assertEquals("X_CALM", DataWarehouseFunctions.getCalmSchema("X"));
        assertEquals("X_DW", DataWarehouseFunctions.getDwSchema("X"));
    }
}
