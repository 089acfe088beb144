/*
 * Checks that naming ConnectorBoot in the org.garnetor.wasp.Wasp property makes Context start a
 * runtime that registers a Connector but no ModuleRepository.
 */
package com.garnetor.wasp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.client.Connector;

import org.garnetor.wasp.Context;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The light start: a system property names ConnectorBoot as the runtime that Context starts.
 */
public class ConnectorBootTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void thePropertySelectsTheLightStartWithItsConnector() throws Exception {
        System.setProperty("org.garnetor.wasp.Wasp", "com.garnetor.wasp.ConnectorBoot");
        System.setProperty("wasp.location", tmp.newFolder("home").getCanonicalPath());
        try {
            assertTrue(Context.getInstance("com.garnetor.wasp.client.Connector") instanceof Connector);
            assertFalse(Context.isRegistered("org.garnetor.wasp.ModuleRepository"));
        } finally {
            // The runtime property is cleared whatever the outcome, while wasp.location stays
            // pointing at this test's folder.
            System.clearProperty("org.garnetor.wasp.Wasp");
        }
    }
}
