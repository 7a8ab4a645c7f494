package com.ibm.team.datawarehouse.service.etl.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The URL and schema-name rules the fix-up, rename and ETL jobs rest on.
 */
public class DataWarehouseFunctionsTest {

    @Test
    public void removesOnlyTheSchemesDefaultPort() {
        assertEquals("http://localhost/jts/x", DataWarehouseFunctions.removeDefaultPort("http://localhost:80/jts/x"));
        assertEquals("https://host.example", DataWarehouseFunctions.removeDefaultPort("https://host.example:443"));
        assertEquals("https://host:80/jts", DataWarehouseFunctions.removeDefaultPort("https://host:80/jts"));
        assertEquals("http://host:8080/jts", DataWarehouseFunctions.removeDefaultPort("http://host:8080/jts"));
    }

    @Test
    public void digestIsTheHexMd5OfTheUrl() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", DataWarehouseFunctions.convertToMD5(""));
        assertEquals(32, DataWarehouseFunctions.convertToMD5("http://localhost:9080/jts/").length());
    }

    @Test
    public void schemaNamesFollowThePrefix() {
        assertEquals("CONFIG", DataWarehouseFunctions.getConfigSchema(""));
        assertEquals("RIODS", DataWarehouseFunctions.getOdsSchema(null));
        assertEquals("X_CFG", DataWarehouseFunctions.getConfigSchema("X"));
        assertEquals("X_CALM", DataWarehouseFunctions.getCalmSchema("X"));
        assertEquals("X_DW", DataWarehouseFunctions.getDwSchema("X"));
    }
}
