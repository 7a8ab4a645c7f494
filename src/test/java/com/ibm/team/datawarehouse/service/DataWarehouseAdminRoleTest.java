package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The administration service of the data warehouse asks for its own role, JazzDWAdmins. */
public class DataWarehouseAdminRoleTest extends ServerTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startServer("user.roles=JazzAdmins");
    }

    @Test
    public void aUserWithoutJazzDWAdminsIsRefused() throws Exception {
        try {
            service(IDataWarehouseAdminService.class).createSnapshotSchema("COMMON_SNAPSHOT");
            fail();
        } catch (TeamRepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("JazzDWAdmins"));
        }
        // the internal service asks for JazzAdmins only
        service(IInternalDataWarehouseService.class).createSnapshotSchema("COMMON_SNAPSHOT");
    }
}
