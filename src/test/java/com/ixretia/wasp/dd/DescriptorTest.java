/*
 * Tests the deployment-descriptor round trip. A model is built through the Builder, written by the
 * Writer, read back by the same Builder and turned by DescriptorConverter into a configuration
 * document, which is inspected with DOM. Other tests check that a root without a version is
 * refused, and that a part exported by a dependency is resolved only when resolving is on and a
 * Loader gives the dependency's location. They also check how interceptor order and the schemas of
 * used processings carry through. The TemporaryFolder rule gives each test its own folder, so the
 * two tests that each create WASP-INF do not clash.
 */
package com.ixretia.wasp.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DescriptorTest {

    /**
     * Default namespace that every hand-written package document in these tests declares on its
     * root.
     */
    static final String NS = "http://ixretia.com/wasp/package/1.0";

    /**
     * Being a non-static rule, it gives each test method a new, empty folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A descriptor written by the Writer is read back by the Builder into the same model and converted into wasp.xml. */
    @Test
    public void writeReadConvert() throws Exception {
        // The same builder both creates the model and later reads the written file back.
        Builder builder = new BuilderImpl.BuilderFactoryImpl().createBuilder();
        DeploymentDescriptor dd = builder.create("Calc", "urn:calc", "1.2");
        Processing p = dd.addProcessing("CalcProcessing");
        Interceptor logger = p.addInterceptor("Logger", "pkg.Logger");
        p.addInterceptor("Auth", "pkg.Auth");
        // The preceding part is qualified with the package's target namespace, urn:calc, and this
        // is what makes the converter reorder the chain at the end.
        logger.setPrecedingParts(new QName[] {new QName("urn:calc", "Auth")});
        // The service instance is created inline and bound to the endpoint at path /Calc.
        ServiceEndpoint se = dd.addServiceEndpoint("Calc", "/Calc", dd.addServiceInstance("CalcInst", "pkg.Calc"));
        se.setProcessing(p);
        se.setWsdlURI("Calc.wsdl");
        se.setWsdlServiceQName(new QName("urn:calc.wsdl", "CalcService"));

        // The descriptor is written into a folder named WASP-INF, and the converted WSDL location
        // at the end is expected under WASP-INF/wsdl.
        File file = new File(tmp.newFolder("WASP-INF"), "package.xml");
        FileOutputStream out = new FileOutputStream(file);
        new WriterImpl.WriterFactoryImpl().createWriter().write(dd, out);
        out.close();

        // Reading goes by a URL string rather than by a stream.
        DeploymentDescriptor read = builder.read(file.toURI().toURL().toString());
        assertEquals("Calc", read.getName());
        assertEquals("urn:calc", read.getTargetNamespace());
        assertEquals("1.2", read.getVersion().getVersionString());
        // The endpoints come back as a raw map keyed by local name, so a cast is needed.
        ServiceEndpoint rse = (ServiceEndpoint) read.getServiceEndpoints().get("Calc");
        assertEquals("/Calc", rse.getPath());
        assertEquals("pkg.Calc", rse.getServiceInstance().getImplementationClass());
        assertEquals(new QName("urn:calc.wsdl", "CalcService"), rse.getWsdlServiceQName());
        // assertSame requires the endpoint to point at the very Processing object held in the
        // descriptor's map, so the reference is resolved by identity and not rebuilt.
        assertSame(read.getProcessings().get("CalcProcessing"), rse.getProcessing());
        // The list keeps the order in which the interceptors were added, so index 0 is Logger and
        // not Auth.
        List interceptors = rse.getProcessing().getInterceptors();
        assertEquals("pkg.Logger", ((Interceptor) interceptors.get(0)).getImplementationClass());
        assertEquals(new QName("urn:calc", "Auth"), ((Interceptor) interceptors.get(0)).getPrecedingParts()[0]);

        ByteArrayOutputStream config = new ByteArrayOutputStream();
        // The converted configuration is written into a byte buffer so it can be parsed straight
        // back; the other arguments are passed as they stand.
        DescriptorConverter.ddToConfig(read, config, "", null, false);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(config.toByteArray())).getDocumentElement();
        // Converted names carry the target namespace and the local name in this bracketed form:
        // the package itself is named Calc, and the instance below is named CalcInst.
        assertEquals("[]{][urn:calc][Calc]", root.getAttribute("name"));
        Element instance = (Element) root.getElementsByTagName("ServiceInstance").item(0);
        assertEquals("[]{][urn:calc][CalcInst]", instance.getAttribute("name"));
        assertEquals("pkg.Calc", instance.getAttribute("class"));
        Element binding = (Element) root.getElementsByTagName("ServiceBinding").item(0);
        assertEquals("/Calc", binding.getAttribute("name"));
        // The relative WSDL URI Calc.wsdl set on the endpoint comes out under WASP-INF/wsdl.
        assertEquals("WASP-INF/wsdl/Calc.wsdl", ((Element) binding.getElementsByTagName("wsdl").item(0)).getAttribute("file"));
        // Logger asks for Auth before it, so the chain turns the document order round
        NodeList chain = ((Element) root.getElementsByTagName("InterceptorChain").item(0)).getElementsByTagName("interceptor");
        assertEquals("[]{][urn:calc][Auth]", ((Element) chain.item(0)).getAttribute("instance"));
        assertEquals("[]{][urn:calc][Logger]", ((Element) chain.item(1)).getAttribute("instance"));
    }

    /** The root's required attributes are checked on read. */
    @Test
    public void missingVersionIsRefused() throws Exception {
        // The root has a name and a targetNamespace but no version attribute.
        String xml = "<package xmlns='" + NS + "' name='A' targetNamespace='urn:a'/>";
        try {
            new BuilderImpl().read("urn:test:a", new ByteArrayInputStream(xml.getBytes("UTF-8")));
            fail();
        } catch (DeploymentException e) {
            // Only the end of the message is fixed, and the full message is shown if the assertion
            // fails.
            assertTrue(e.getMessage(), e.getMessage().endsWith("missing attribute \"version\""));
        }
    }

    /** With resolving on, a use of a part exported by a dependency is resolved through the loader; with it off, it stays unresolved. */
    @Test
    public void dependencyResolvedThroughLoader() throws Exception {
        // Package A must be a real file, because the Loader answers with a location, not with
        // content.
        final File a = tmp.newFile("a.xml");
        FileOutputStream out = new FileOutputStream(a);
        // A declares the Shared interceptor and exports it with a use of tns:Shared.
        out.write(("<package xmlns='" + NS + "' xmlns:tns='urn:a' name='A' targetNamespace='urn:a' version='2.0'>"
            + "<interceptor name='Shared' implementation-class='pkg.Shared'/><export><use ref='tns:Shared'/></export>"
            + "</package>").getBytes("UTF-8"));
        out.close();
        // B depends on a:A at version 1.0 while A declares 2.0; the first half of the test still
        // expects resolution, so that pairing is accepted.
        String b = "<package xmlns='" + NS + "' xmlns:a='urn:a' xmlns:tns='urn:b' name='B' targetNamespace='urn:b' version='1.0'>"
            + "<dependency ref='a:A' version='1.0'/><processing name='P'><use ref='a:Shared'/></processing></package>";
        BuilderImpl builder = new BuilderImpl();
        // The loader maps a package QName to a location, and returns null for any package other
        // than urn:a / A.
        builder.registerLoader(new BuilderImpl.Loader() {
            public String getLocation(QName packageName) {
                return new QName("urn:a", "A").equals(packageName) ? a.toURI().toString() : null;
            }
        });
        builder.setResolvingMode(Builder.RESOLVING_ON);
        DeploymentDescriptor dd = builder.read("urn:test:b", new ByteArrayInputStream(b.getBytes("UTF-8")));
        // The use of a:Shared becomes the first interceptor of P.
        Interceptor shared = (Interceptor) ((Processing) dd.getProcessings().get("P")).getInterceptors().get(0);
        assertEquals("pkg.Shared", shared.getImplementationClass());
        // The resolved part keeps the namespace of the package that declares it, urn:a, not B's
        // urn:b.
        assertEquals("urn:a", shared.getName().getNamespaceURI());

        // A fresh builder with no loader registered.
        builder = new BuilderImpl();
        builder.setResolvingMode(Builder.RESOLVING_OFF);
        dd = builder.read("urn:test:b", new ByteArrayInputStream(b.getBytes("UTF-8")));
        // With resolving off, the use of a:Shared adds no interceptor, so P's list is empty.
        assertEquals(0, ((Processing) dd.getProcessings().get("P")).getInterceptors().size());
    }

    /** An interceptor asking for two parts before it that the processing lacks stays in its chain. */
    @Test
    public void interceptorAfterTwoAbsentPartsIsKept() throws Exception {
        // Built in memory only; no file is written or read.
        DeploymentDescriptor dd = new BuilderImpl.BuilderFactoryImpl().createBuilder().create("Calc", "urn:calc", "1.2");
        Processing p = dd.addProcessing("CalcProcessing");
        Interceptor logger = p.addInterceptor("Logger", "pkg.Logger");
        // Neither Auth nor Audit is added to the processing.
        logger.setPrecedingParts(new QName[] {new QName("urn:calc", "Auth"), new QName("urn:calc", "Audit")});
        // The iterator yields the interceptors in their processed order.
        Iterator sorted = DescriptorHelper.getProcessedInterceptors(p);
        assertTrue(sorted.hasNext());
        assertSame(logger, sorted.next());
    }

    /** A processing whose only schemas are those of a processing it uses is converted with them. */
    @Test
    public void schemasOfAUsedProcessingAreConverted() throws Exception {
        Builder builder = new BuilderImpl.BuilderFactoryImpl().createBuilder();
        DeploymentDescriptor dd = builder.create("Calc", "urn:calc", "1.2");
        Processing p = dd.addProcessing("CalcProcessing");
        // Types holds only a schema and has no interceptors.
        Processing types = dd.addProcessing("Types");
        types.addSchema("urn:types", "types.xsd");
        // CalcProcessing uses Types and has no schema of its own.
        p.addProcessing(types);
        ServiceEndpoint se = dd.addServiceEndpoint("Calc", "/Calc", dd.addServiceInstance("CalcInst", "pkg.Calc"));
        se.setProcessing(p);
        se.setWsdlURI("Calc.wsdl");
        File file = new File(tmp.newFolder("WASP-INF"), "package.xml");
        FileOutputStream out = new FileOutputStream(file);
        new WriterImpl.WriterFactoryImpl().createWriter().write(dd, out);
        out.close();
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        DescriptorConverter.ddToConfig(builder.read(file.toURI().toURL().toString()), config, "", null, false);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(config.toByteArray())).getDocumentElement();
        Element binding = (Element) root.getElementsByTagName("ServiceBinding").item(0);
        // The serialization reference is written for the endpoint's own processing,
        // CalcProcessing, even though its only schema comes from Types.
        assertEquals("[]{][urn:calc][CalcProcessing]", binding.getAttribute("serialization"));
    }
}
