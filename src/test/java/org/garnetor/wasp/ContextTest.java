/*
 * Tests the runtime's start and shutdown through Context lookups. The second test sets a home and
 * an include file, and captures System.err during start to catch module exceptions. It then checks
 * that every key in MODULE_KEYS resolves and that the included entry is loaded. A second
 * ConfigStore is then run to check that its saver thread survives saving being turned off and on
 * within one period. Finally Wasp is shut down, and the test checks that interceptors are removed,
 * ConfigStore threads have ended and the configurator refuses use. configStoreThreads finds saver
 * threads by class name among the live threads.
 */
package org.garnetor.wasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.config.xml.ConfigStore;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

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
 * The runtime starts on the first lookup in Context, from a wasp home and the built-in
 * configuration, and stops through WaspImpl.shutdown. The failing start runs first: Context
 * starts the runtime once per JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContextTest {

    /**
     * Static, so the one folder serves the whole class.
     */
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
        // Cleared so that the lookup sees no home, whatever was set earlier in the JVM.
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
        File include = new File(home, "include.xml");
        FileOutputStream out = new FileOutputStream(include);
        out.write("<config><includedEntry name='x'/></config>".getBytes("UTF-8"));
        out.close();
        // Points the runtime at the include file, whose includedEntry x is looked up further down.
        System.setProperty("wasp.config.include", include.getPath());
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Module errors during start are caught from this buffer; the finally block puts the real
        // System.err back even if start throws.
        System.setErr(new PrintStream(log, true));
        Configurator configurator;
        try {
            configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        } finally {
            System.setErr(err);
        }
        // The captured log is given as the message, so it shows if the check fails.
        assertFalse(log.toString(), log.toString().contains("Exception during module"));
        // The location comes back as the canonical home URI without a trailing slash, hence the
        // appended "/".
        assertEquals(home.getCanonicalFile().toURI().toString(), configurator.getWaspLocation() + "/");
        // There are at least as many module entries as expected module keys.
        assertTrue(configurator.getTopEntries("module").length >= MODULE_KEYS.length);
        for (int i = 0; i < MODULE_KEYS.length; i++) {
            assertNotNull(MODULE_KEYS[i], Context.getInstance(MODULE_KEYS[i]));
        }
        assertNotNull("wasp.config.include read", configurator.getConfigurable("includedEntry", "x"));
        assertTrue("ConfigStore saves", configStoreRuns());

        // saving turned off and on again within one period: a saver goes on
        List before = configStoreThreads();
        // A second store is set up from the running store's own module configuration.
        ConfigStore store = new ConfigStore();
        store.load(configurator.getConfigurable("module", "ConfigStore"));
        store.init();
        List threads = configStoreThreads();
        threads.removeAll(before);
        // The first new ConfigStore thread is taken to be this store's saver.
        Thread saver = (Thread) threads.get(0);
        // Polls until the saver sleeps in a timed wait, so the period change below lands within a
        // period.
        while (saver.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // Period 0 then 50, followed by an interrupt; after waiting up to 300 ms the saver must
        // still be alive.
        store.propertyChange(new PropertyChangeEvent(this, "savingPeriod", null, Integer.valueOf(0)));
        store.propertyChange(new PropertyChangeEvent(this, "savingPeriod", null, Integer.valueOf(50)));
        saver.interrupt();
        saver.join(300);
        assertTrue("saver stopped", saver.isAlive());
        // Ends this second store so that only the runtime's own store is left for the shutdown
        // check.
        store.destroy();

        InterceptorRepository interceptors = (InterceptorRepository) Context.getInstance("org.garnetor.wasp.InterceptorRepository");
        // A probe interceptor that shutdown is expected to remove from the repository.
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
            // After shutdown the configurator no longer has its required wasp.location and throws.
            configurator.getWaspLocation();
            fail("configurator not destroyed");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Initial required property wasp.location is missing"));
        }
    }

    private static boolean configStoreRuns() {
        return !configStoreThreads().isEmpty();
    }

    private static List configStoreThreads() {
        List ret = new ArrayList();
        // Ten spare slots, since threads may start between activeCount and enumerate, and
        // enumerate drops any that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            // Matched by class name, since the nested ConfigStoreThread class is not referenced
            // directly.
            if (threads[i].getClass().getName().equals("com.garnetor.config.xml.ConfigStore$ConfigStoreThread")) {
                ret.add(threads[i]);
            }
        }
        return ret;
    }
}
