/*
 * Starts one server for the class with the local warehouse provider and checks what the plug-in
 * set up. It checks the snapshot names and a descriptor given by both service interfaces, the
 * error for an unknown snapshot, the descriptors listed for the local provider, and the validation
 * of configuration values through the console.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.internal.dto.SnapshotDescriptorDTO;
import com.ibm.team.datawarehouse.common.service.IDataWarehouseService;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server starts the plug-in from its plugin.xml: services, snapshot registry, configuration
 * and validator.
 */
public class StartTest extends ServerTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        // The property key is the service class name followed by the property name, the same pair
        // that the console set commands below use.
        startServer("com.ibm.team.datawarehouse.service.internal.MetaDataService.datawarehouse.provider=local");
    }

    @Test
    public void snapshotsComeFromTheExtensionRegistry() throws Exception {
        // assertArrayEquals checks order, so both interfaces must give these names in this sorted
        // order.
        String[] names = { "COMMON_REMOTE_SNAPSHOT", "COMMON_SNAPSHOT", "LIVE_SNAPSHOT", "VALIDATION_REMOTE_SNAPSHOT" };
        assertArrayEquals(names, service(IInternalDataWarehouseService.class).fetchAllSnapshotNames());
        assertArrayEquals(names, service(IDataWarehouseService.class).fetchAllSnapshotNames());
        ISnapshotDescriptor common = service(IDataWarehouseService.class).fetchSnapshotDescriptorByName("COMMON_SNAPSHOT");
        assertEquals("1.0", common.getVersion());
        assertTrue(common.getTableDescriptor("PROJECT_AREA").getFieldDescriptors().size() > 2);
    }

    @Test(expected = TeamRepositoryException.class)
    public void unknownSnapshotHasNoService() throws Exception {
        service(IInternalDataWarehouseService.class).getSnapshotService("NO_SUCH_SNAPSHOT");
    }

    @Test
    public void localProviderListsOnlyLocalSnapshots() throws Exception {
        // 3 is passed as it stands; the two descriptors expected back are the two names without
        // REMOTE, in this order.
        SnapshotDescriptorDTO[] dtos = service(IInternalDataWarehouseService.class).fetchSnapshotDescriptors(3);
        assertEquals(2, dtos.length);
        assertEquals("COMMON_SNAPSHOT", dtos[0].getName());
        assertEquals("LIVE_SNAPSHOT", dtos[1].getName());
    }

    @Test
    public void validatorGuardsTheConfiguration() throws Exception {
        String refused = console("set com.ibm.team.datawarehouse.service.internal.MetaDataService snapshot.time 30");
        // 30 is refused with a message naming the range 1 to 24; 3 is then accepted, answers
        // exactly "ok", and is read back as the snapshot hour.
        assertTrue(refused, refused.contains("1 to 24"));
        assertEquals("ok", console("set com.ibm.team.datawarehouse.service.internal.MetaDataService snapshot.time 3").trim());
        assertEquals(3, service(IMetaDataService.class).getSnapshotHour());
        String delay = console("set com.ibm.team.datawarehouse.service.internal.RemoteSnapshotManagerTask RemoteSnapshotManagerTask.fixedDelay 0");
        // A fixed delay of 0 must also be refused; only the Error prefix of the console output is
        // checked.
        assertTrue(delay, delay.startsWith("Error"));
    }
}
