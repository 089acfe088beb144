package org.garnetor.wasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorRepository;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * J2: the runtime starts on the first lookup in Context, from a wasp home and the built-in
 * configuration, and stops through WaspImpl.shutdown. The failing start runs first: Context
 * starts the runtime once per JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContextTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** Registered by the modules of the built-in configuration when they load. */
    private static final String[] MODULE_KEYS = {
        "org.garnetor.wasp.ModuleRepository",
        "org.garnetor.wasp.ProtocolRepository",
        "org.garnetor.xmlrpc.encoding.EncodingRepository",
        "org.garnetor.transport.TransportRepository",
        "org.garnetor.wasp.InterceptorRepository",
        "org.garnetor.wasp.config.WASPConfiguration",
        "com.garnetor.transport.util.AccountStore",
    };

    @Test
    public void a_startWithoutWaspLocationFails() {
        System.clearProperty("wasp.location");
        try {
            Context.getInstance("org.garnetor.config.Configurator");
            fail("started without wasp.location");
        } catch (RuntimeWrappedException e) {
            assertEquals("WASP can't be started without 'wasp.location' argument", e.getMessage());
        }
    }

    @Test
    public void b_startsBuiltinModulesAndShutsThemDown() throws Exception {
        File home = tmp.newFolder("home");
        System.setProperty("wasp.location", home.getPath());
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        Configurator configurator;
        try {
            configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("Exception during module"));
        assertEquals(home.getCanonicalFile().toURI().toString(), configurator.getWaspLocation() + "/");
        assertTrue(configurator.getTopEntries("module").length >= MODULE_KEYS.length);
        for (int i = 0; i < MODULE_KEYS.length; i++) {
            assertNotNull(MODULE_KEYS[i], Context.getInstance(MODULE_KEYS[i]));
        }
        assertTrue("ConfigStore saves", configStoreRuns());

        InterceptorRepository interceptors = (InterceptorRepository) Context.getInstance("org.garnetor.wasp.InterceptorRepository");
        interceptors.addInterceptor("probe", new Interceptor() {
            public void load(org.garnetor.config.Configurable config) {
            }

            public void destroy() {
            }
        });
        ((Wasp) Context.getInstance("org.garnetor.wasp.Wasp")).shutdown();

        assertNull(interceptors.getInterceptor("probe"));
        assertFalse("ConfigStore stopped", configStoreRuns());
        try {
            configurator.getWaspLocation();
            fail("configurator not destroyed");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Initial required property wasp.location is missing"));
        }
    }

    private static boolean configStoreRuns() {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            if (threads[i].getClass().getName().equals("com.garnetor.config.xml.ConfigStore$ConfigStoreThread")) {
                return true;
            }
        }
        return false;
    }
}
