/*
 * Builds a temporary WASP home holding one application, app1, whose WASP-INF carries a
 * configuration, a classes folder and a jar. It loads this home with XMLConfigurator and passes
 * the result to ClassSpaceHelper.initializeClassSpaces. Each test writes its own application
 * configuration, so the parent space named there decides whether the spaces resolve.
 */
package com.garnetor.wasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.garnetor.config.xml.XMLConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The class spaces of the built-in configuration and of the applications.
 */
public class ClassSpaceHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each resource is an empty marker: inClasses.txt in classes and inJar.txt as the only entry
     * of lib/one.jar. Finding them shows which folders the space's loader searches. The home goes
     * in through the args map, not a system property.
     */
    private XMLConfigurator configure(String appConfig) throws Exception {
        File home = tmp.newFolder("home");
        File app = new File(home, "applications/app1/WASP-INF");
        new File(app, "classes").mkdirs();
        new File(app, "lib").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(app, "wasp.xml"));
        out.write(appConfig.getBytes("UTF-8"));
        out.close();
        new FileOutputStream(new File(app, "classes/inClasses.txt")).close();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app, "lib/one.jar")));
        jar.putNextEntry(new ZipEntry("inJar.txt"));
        jar.close();
        Map args = new HashMap();
        args.put("wasp.location", home.getCanonicalPath());
        XMLConfigurator configurator = new XMLConfigurator();
        configurator.init(args, true);
        return configurator;
    }

    @Test
    public void anApplicationSpaceLoadsFromItsClassesAndLibUnderItsParent() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // 'root.services' is a dotted path that resolves to the space services, whose parent is
        // the root space returned here.
        ClassSpace root = ClassSpaceHelper.initializeClassSpaces(
                configure("<config name='app1'><classSpace name='app1cs' parentClassSpace='root.services'/></config>"),
                loader, loader);
        ClassSpace space = ClassSpaceHelper.getClassSpace("app1cs");
        assertEquals("services", space.getParentClassSpace().getName());
        assertEquals(root, space.getParentClassSpace().getParentClassSpace());
        assertNotNull(space.getClassLoader().getResource("inClasses.txt"));
        assertNotNull(space.getClassLoader().getResource("inJar.txt"));
        // The test class lies outside app1, so this load is answered through the parent chain,
        // which ends at the loader passed as both arguments.
        assertEquals(getClass(), space.getClass(Object.class, getClass().getName()));
    }

    @Test
    public void aSpaceUnderAnUnknownParentStopsTheStart() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        try {
            ClassSpaceHelper.initializeClassSpaces(
                    configure("<config name='app1'><classSpace name='app1cs' parentClassSpace='nowhere'/></config>"),
                    loader, loader);
            fail("unresolved class space accepted");
        } catch (ClassSpaceException e) {
            // The whole start stops with this exception and exact message when a parent name
            // matches no space.
            assertEquals("Error during initialization: unresolved class spaces", e.getMessage());
        }
    }
}
