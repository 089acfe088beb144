/*
 * Tests XMLConfigurator against a server home built in a temporary folder. Each test writes one or
 * two application config files under applications/<app>/WASP-INF/wasp.xml, initialises a
 * configurator on that home and checks what it reads. Typed views come from narrow on a
 * Configurable and read attributes, child text and repeated child elements of an entry. Other
 * tests check that setters write through, that a vetoed change leaves the entry as it was, that
 * duplicated names are refused on load and on rename, and that update reads a changed file again.
 */
package com.garnetor.config.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.wasp.admin.PackageHelper;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.transport.config.AccountStoreConfig;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.wasp.server.config.ServiceBindingConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration the runtime starts from: the built-in file, the applications' files and the
 * typed views of their entries.
 */
public class XMLConfiguratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;

    /**
     * Writes app1's file, and app2's only when app2Config is not null, then initialises a
     * configurator whose wasp.location is the canonical path of the new home.
     */
    private XMLConfigurator start(String app1Config, String app2Config) throws Exception {
        home = tmp.newFolder("home");
        write("applications/app1/WASP-INF/wasp.xml", app1Config);
        if (app2Config != null) {
            write("applications/app2/WASP-INF/wasp.xml", app2Config);
        }
        Map args = new HashMap();
        args.put("wasp.location", home.getCanonicalPath());
        XMLConfigurator configurator = new XMLConfigurator();
        configurator.init(args, true);
        return configurator;
    }

    /**
     * start must set home before this runs; the parent folders are created first so the file can
     * be opened.
     */
    private void write(String path, String text) throws Exception {
        File f = new File(home, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void applicationsAreReadFromTheDefaultApplicationDirectory() throws Exception {
        XMLConfigurator configurator = start("<config name='app1'><module name='store1' savingPeriod='5'/></config>", null);
        File apps = new File(home.getCanonicalFile(), "applications");
        Configurable module = configurator.getConfigurable("module", "store1");
        // A directory's file URI ends with "/" while the reference location does not, hence the
        // appended slash.
        assertEquals(new File(apps, "app1").toURI().toString(), module.getReferenceLocation() + "/");
        // Compared canonically, so a temporary folder reached through a link still matches.
        assertEquals(apps, PackageHelper.getApplicationDirectory(configurator).getCanonicalFile());
    }

    @Test
    public void viewsReadAttributesChildTextAndRepeatedElements() throws Exception {
        XMLConfigurator configurator = start("<config name='app1'>"
                + "<module name='store1' savingPeriod='5'><shutdownHook>true</shutdownHook></module>"
                + "<transport name='t1' className='x.Y'/>"
                + "<module name='accounts1'><account site='a' password='p'/><account site='b' password='q'/></module>"
                + "</config>", null);
        ConfigStoreConfig store = (ConfigStoreConfig) configurator.getConfigurable("module", "store1").narrow(ConfigStoreConfig.class);
        // savingPeriod comes from an attribute and shutdownHook from child text; the view turns
        // them into int and boolean.
        assertEquals(5, store.getSavingPeriod());
        assertTrue(store.getShutdownHook());
        // an absent flag is off: DescriptorConverter writes in/out/preload only when they are on
        assertFalse(((TransportConfig) configurator.getConfigurable("transport", "t1").narrow(TransportConfig.class)).getPreload());
        AccountStoreConfig.Account[] accounts = ((AccountStoreConfig) configurator.getConfigurable("module", "accounts1")
                .narrow(AccountStoreConfig.class)).getAccounts();
        // The two account elements come back in document order, so index 1 is the one with site b.
        assertEquals(2, accounts.length);
        assertEquals("b", accounts[1].getSite());
        assertEquals("q", accounts[1].getPassword());
    }

    @Test
    public void aByteArrayReadsBackAsWritten() throws Exception {
        XMLConfigurator configurator = start("<config name='app1'><module name='m'/></config>", null);
        ServiceBindingConfig.IdentityAssociation association = (ServiceBindingConfig.IdentityAssociation) configurator
                .getConfigurable("module", "m").narrow(ServiceBindingConfig.IdentityAssociation.class);
        // The array mixes a letter with a negative and a zero byte, so the round trip covers all
        // three kinds.
        association.setPassword(new byte[] {'c', -1, 0});
        assertArrayEquals(new byte[] {'c', -1, 0}, association.getPassword());
    }

    @Test
    public void aVetoedChangeIsNotWritten() throws Exception {
        XMLConfigurator configurator = start("<config name='app1'><module name='accounts1'>"
                + "<account site='a' password='p'/></module></config>", null);
        Configurable module = configurator.getConfigurable("module", "accounts1");
        AccountStoreConfig store = (AccountStoreConfig) module.narrow(AccountStoreConfig.class);
        AccountStoreConfig.Account added = store.newAccount();
        added.setSite("b");
        store.setAccounts(new AccountStoreConfig.Account[] {store.getAccounts()[0], added});
        assertEquals("b", store.getAccounts()[1].getSite());

        // This listener vetoes every change, so after the failed call both accounts must still be
        // there.
        module.addVetoableChangeListener(e -> {
            throw new PropertyVetoException("no", e);
        });
        try {
            store.setAccounts(new AccountStoreConfig.Account[0]);
            fail("vetoed");
        } catch (UndeclaredThrowableException e) {
            assertTrue(e.getCause() instanceof PropertyVetoException);
        }
        assertEquals(2, store.getAccounts().length);
    }

    @Test
    public void aNameUsedInTwoConfigFilesIsRefused() throws Exception {
        try {
            start("<config name='app1'><module name='same'/></config>", "<config name='app2'><module name='same'/></config>");
            fail("duplicated module name accepted");
        } catch (RuntimeException e) {
            // The duplicate is reported inside wrapping exceptions, so the loop walks to the
            // innermost cause before checking its message.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals("Duplicated <module name='same' ...>", cause.getMessage());
        }
    }

    /** A view through which the config API renames an entry. */
    public interface Named {
        /**
         * Setting a name through this view renames the entry in the configurator.
         */
        void setName(String name);
    }

    @Test
    public void aRenameOntoAUsedNameIsRefusedAndTheOldNameIsDropped() throws Exception {
        XMLConfigurator configurator = start("<config name='app1'><module name='a'/><module name='b'/></config>", null);
        // Counted first, so the test can show that a refused rename followed by a good one leaves
        // no extra entry under either name.
        int modules = configurator.getTopEntries("module").length;
        Named a = (Named) configurator.getConfigurable("module", "a").narrow(Named.class);
        try {
            a.setName("b");
            fail("renamed onto a used name");
        } catch (IllegalArgumentException e) {
            assertEquals("Duplicated <module name='b' ...>", e.getMessage());
        }
        a.setName("c");
        assertEquals(modules, configurator.getTopEntries("module").length);
        assertEquals("c", configurator.getConfigurable("module", "c").getName());
    }

    @Test
    public void aChangedApplicationConfigIsReadAgainByUpdate() throws Exception {
        XMLConfigurator configurator = start("<config name='app1'><module name='m1'/></config>", null);
        write("applications/app1/WASP-INF/wasp.xml", "<config name='app1'><module name='m2'/></config>");
        File f = new File(home, "applications/app1/WASP-INF/wasp.xml");
        // Moving the time two seconds ahead keeps the rewrite visible to update even where file
        // timestamps are coarse.
        f.setLastModified(f.lastModified() + 2000);
        configurator.update();
        // update drops entries no longer in the file, so m1 is gone and m2 is found.
        assertEquals(null, configurator.getConfigurable("module", "m1"));
        assertEquals("m2", configurator.getConfigurable("module", "m2").getName());
    }

    @Test
    public void withoutLocationsTheBuiltinConfigurationIsItsOwnHome() {
        XMLConfigurator configurator = new XMLConfigurator();
        // With no wasp.location the built-in configuration is used, whose location ends with /etc
        // and which declares at least one classSpace.
        configurator.init(new HashMap());
        assertTrue(configurator.getWaspLocation(), configurator.getWaspLocation().endsWith("/etc"));
        assertFalse(configurator.getTopEntries("classSpace").length == 0);
    }
}
