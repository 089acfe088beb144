/*
 * Builds a small old-format jar in a temporary folder, converts it with PackageConverter into a
 * new jar, then checks the new jar's entries and the deployment descriptor read back from it. The
 * old jar holds a config.xml with one service instance, two bindings and a named fault
 * serialization, a package.xml with name, version, author and description, a class file and a WSDL
 * file. The checks cover where classes and WSDL files land, that the old config files are not
 * copied as classes, and how the bindings and the shared fault serialization map onto endpoints.
 */
package com.ixretia.wasp.admin.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixretia.wasp.dd.BuilderImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes one entry whose content is the text as UTF-8 bytes, and closes it so the next call
     * starts a fresh entry.
     */
    private static void put(JarOutputStream jos, String name, String content) throws Exception {
        jos.putNextEntry(new JarEntry(name));
        jos.write(content.getBytes("UTF-8"));
        jos.closeEntry();
    }

    /** An old package is converted; two bindings sharing a fault serializer share one fault serialization. */
    @Test
    public void convertOldPackage() throws Exception {
        File old = tmp.newFile("old.jar");
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(old));
        put(jos, "config.xml", "<config>"
            + "<ServiceInstance name='CalcInst' class='pkg.Calc'/>"
            + "<ServiceBinding name='/Calc' classRef='CalcInst' faultSerialization='faults'>"
            + "<wsdl file='Calc.wsdl' service='w:CalcService' xmlns:w='urn:w'/></ServiceBinding>"
            + "<ServiceBinding name='/Calc2' classRef='CalcInst' faultSerialization='faults'/>"
            + "<faultSerialization name='faults'><faultSerializationInstance>"
            + "<serializer class='pkg.FaultSer'><exception class='pkg.CalcException'/></serializer>"
            + "</faultSerializationInstance></faultSerialization></config>");
        put(jos, "package.xml", "<package name='Calc' version='2.0' author='Me'><description>Calculator</description></package>");
        // The class entry holds plain text, since only its path after conversion is checked.
        put(jos, "pkg/Calc.class", "class bytes");
        put(jos, "Calc.wsdl", "<definitions/>");
        jos.close();

        // The converter writes into a stream the test opened, so the test closes it before reading
        // the jar back.
        File converted = tmp.newFile("new.jar");
        jos = new JarOutputStream(new FileOutputStream(converted));
        PackageConverter.convertPackageFromJar(old, jos);
        jos.close();

        JarFile jar = new JarFile(converted);
        assertNotNull(jar.getEntry("WASP-INF/classes/pkg/Calc.class"));
        assertNotNull(jar.getEntry("WASP-INF/wsdl/Calc.wsdl"));
        assertNull(jar.getEntry("WASP-INF/classes/config.xml"));
        assertNull(jar.getEntry("WASP-INF/classes/package.xml"));
        jar.close();
        // The descriptor is read through a jar: URL that points at WASP-INF/package.xml inside the
        // converted file.
        DeploymentDescriptor dd = new BuilderImpl().read("jar:" + converted.toURI() + "!/WASP-INF/package.xml");
        assertEquals("Calc", dd.getName());
        assertEquals("http://ixretia.com/wasp/app/3.0", dd.getTargetNamespace());
        assertEquals("2.0", dd.getVersion().getVersionString());
        assertEquals("Me", dd.getPackager().getName());
        assertEquals("Calculator", dd.getDocumentation().getDescription());
        // The binding named "/Calc" is looked up under the key "_Calc", while getPath still
        // returns "/Calc".
        ServiceEndpoint calc = (ServiceEndpoint) dd.getServiceEndpoints().get("_Calc");
        assertEquals("/Calc", calc.getPath());
        assertEquals(new QName("urn:w", "CalcService"), calc.getWsdlServiceQName());
        // Both bindings name the fault serialization 'faults', yet the descriptor holds only one
        // entry for it.
        assertEquals(1, dd.getFaultSerializations().size());
        // Calc2 has no wsdl element of its own, but its processing still reaches the serializer's
        // exception class.
        ServiceEndpoint calc2 = (ServiceEndpoint) dd.getServiceEndpoints().get("_Calc2");
        assertEquals("pkg.CalcException",
            ((org.ixretia.wasp.dd.FaultSerialization) calc2.getProcessing().getFaultSerializations().get(0)).getSerializedExceptionClass());
    }
}
