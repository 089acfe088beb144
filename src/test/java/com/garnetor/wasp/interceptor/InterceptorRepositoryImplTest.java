/*
 * Writes a wasp.xml for application app1 into a temporary WASP home and reads it with
 * XMLConfigurator. It then builds an interceptor and a chain from its entries through
 * InterceptorRepositoryImpl. The class spaces are set up from this class's loader before the
 * repository loads the class named in the probe entry, whose classSpace is root. The test checks
 * that the interceptor gets its own entry through load. It also checks that each chain member's in
 * and out attributes become a direction number.
 */
package com.garnetor.wasp.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.wasp.ClassSpaceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Interceptors and chains made from the entries that DescriptorConverter writes.
 */
public class InterceptorRepositoryImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps the Configurable handed to load, so the test can check it is the very entry passed to
     * addInterceptor.
     */
    public static class Probe implements Interceptor {
        Configurable config;

        public void load(Configurable config) {
            this.config = config;
        }

        public void destroy() {
        }
    }

    @Test
    public void entriesGiveLoadedInterceptorsAndChainsWithTheirDirections() throws Exception {
        File home = tmp.newFolder("home");
        // The application's configuration goes under applications/app1/WASP-INF of the home that
        // wasp.location names below.
        File config = new File(home, "applications/app1/WASP-INF/wasp.xml");
        config.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(config);
        out.write(("<config name='app1'>"
                + "<interceptor name='probe' class='" + Probe.class.getName() + "' classSpace='root'/>"
                + "<InterceptorChain name='chain1' class='" + TransportInterceptorChainImpl.class.getName() + "'>"
                + "<interceptor in='true' instance='probe'/><interceptor in='true' out='true' instance='other'/>"
                + "<interceptor out='true' instance='last'/></InterceptorChain></config>").getBytes("UTF-8"));
        out.close();
        Map args = new HashMap();
        args.put("wasp.location", home.getCanonicalPath());
        XMLConfigurator configurator = new XMLConfigurator();
        configurator.init(args, true);
        ClassSpaceHelper.initializeClassSpaces(configurator, getClass().getClassLoader(), getClass().getClassLoader());

        InterceptorRepositoryImpl repository = new InterceptorRepositoryImpl();
        Configurable entry = configurator.getConfigurable("interceptor", "probe");
        repository.addInterceptor(entry);
        assertSame(entry, ((Probe) repository.getInterceptor("probe")).config);

        // The chain's members refer to interceptors by instance name. 'other' and 'last' are never
        // added to the repository, yet the chain still reports three entries.
        repository.addChain(configurator.getConfigurable("InterceptorChain", "chain1"));
        InterceptorChain chain = repository.getChain("chain1");
        assertEquals(3, chain.size());
        assertEquals("other", chain.getName(1));
        // The directions read as in = 1 and out = 2, combined: in only gives 1, in and out gives 1
        // | 2 = 3, and out only gives 2.
        assertEquals(1, chain.getDirection(0));
        assertEquals(3, chain.getDirection(1));
        assertEquals(2, chain.getDirection(2));
    }
}
