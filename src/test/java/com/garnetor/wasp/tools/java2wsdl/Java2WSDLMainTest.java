/*
 * Runs java2wsdl's Main in-process on the shop interfaces, each time into a fresh folder, with the
 * shop package mapped to TNS and src/test/java given as class path. Each test reads the written
 * WSDL back through WSDLUtil and checks port types, messages, bindings and services. Names are
 * gathered into sorted sets, so the checks do not depend on the order the generator writes them
 * in. The Shop test also runs wsdlc on the WSDL, compiles its output and compares the resulting
 * interface with Shop through methods.
 */
package com.garnetor.wasp.tools.java2wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.tools.ToolProvider;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.garnetor.util.Base64;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.tools.java2wsdl.shop.Shop;
import com.garnetor.wsdl.extensions.soap.SOAPAddress;
import com.garnetor.wsdl.extensions.soap.SOAPBinding;
import com.garnetor.wsdl.extensions.soap.SOAPBody;
import com.garnetor.wsdl.extensions.soap.SOAPOperation;
import com.garnetor.wsdl.util.WSDLUtil;

/**
 * java2wsdl from its command line: the WSDL it writes, read back by the project's reader and
 * compiled back by wsdlc.
 */
public class Java2WSDLMainTest {

    /**
     * Package of the test interfaces; generate maps it to TNS and derives the output file name
     * from it.
     */
    private static final String PKG = "com.garnetor.wasp.tools.java2wsdl.shop";
    /**
     * Namespace the package is mapped to; the QNames of port types, bindings and messages are
     * built on it.
     */
    private static final String TNS = "http://example.org/shop/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void waspHome() throws Exception {
        System.setProperty("wasp.location", Files.createTempDirectory("wasphome").toString());
    }

    /** Runs java2wsdl with -d, -p and --cp (the sources, for parameter names) and returns the file it writes. */
    private File generate(String... args) throws Exception {
        // The fixed folder name lets generate run only once per test, since TemporaryFolder
        // refuses a name that already exists.
        File out = tmp.newFolder("wsdl");
        List all = new ArrayList(List.of("-d", out.getPath(), "-p", PKG + "=" + TNS, "--cp", "src/test/java"));
        for (int i = 0; i < args.length; i++)
            all.add(args[i]);
        Main.main((String[]) all.toArray(new String[0]));
        // The file is named after the package with dots replaced, e.g.
        // Definitions_com_garnetor_wasp_tools_java2wsdl_shop.wsdl.
        File wsdl = new File(out, "Definitions_" + PKG.replace('.', '_') + ".wsdl");
        assertTrue(wsdl.getName(), wsdl.isFile());
        return wsdl;
    }

    private static Definition read(File wsdl) throws Exception {
        return WSDLUtil.readWSDL((String) null, wsdl.toURI().toString());
    }

    /**
     * Operations and binding operations give their names, anything else its string form, such as a
     * part-name key; the TreeSet sorts them, so toString reads like "[find, order, stock]".
     */
    private static Set names(Iterator it) {
        Set names = new TreeSet();
        while (it.hasNext()) {
            Object o = it.next();
            names.add(o instanceof Operation ? ((Operation) o).getName()
                      : o instanceof BindingOperation ? ((BindingOperation) o).getName()
                      : String.valueOf(o));
        }
        return names;
    }

    /**
     * Returns the first extensibility element of the given class, or null when there is none.
     */
    private static ExtensibilityElement ext(List elements, Class type) {
        for (Iterator it = elements.iterator(); it.hasNext();) {
            Object o = it.next();
            if (type.isInstance(o))
                return (ExtensibilityElement) o;
        }
        return null;
    }

    /** The README's command on an interface with a bean parameter, an array and a declared exception. */
    @Test
    public void shopInterfaceReadsBackAndCompilesBackWithWsdlc() throws Exception {
        File wsdl = generate("-c", PKG + ".Shop=http://localhost:6060/Shop", PKG + ".Shop");
        Definition def = read(wsdl);
        assertEquals(TNS, def.getTargetNamespace());

        PortType portType = def.getPortType(new QName(TNS, "Shop"));
        assertNotNull(portType);
        assertEquals("[find, order, stock]", names(portType.getOperations().iterator()).toString());

        Operation order = portType.getOperation("order", null, null);
        Message request = order.getInput().getMessage();
        // The request message is numbered even though order is not overloaded.
        assertEquals("Shop_order_1_Request", request.getQName().getLocalPart());
        // parameter names come from the source found on --cp
        assertEquals("[count, item]", names(request.getParts().keySet().iterator()).toString());
        // Unlike the sorted part names, parameterOrdering keeps the declared order: item, then
        // count.
        assertEquals(List.of("item", "count"), order.getParameterOrdering());
        Message fault = order.getFault("order_fault1").getMessage();
        // The fault message name embeds the exception's fully qualified class name, and so does
        // its part name below.
        assertEquals("Shop_order_" + PKG + ".OrderException_Fault", fault.getQName().getLocalPart());
        assertNotNull(fault.getPart("garnetor-java-mapping." + PKG + ".OrderException"));
        assertNotNull(def.getMessage(new QName(TNS, "Shop_stock_Response")).getPart("response"));

        Binding binding = def.getBinding(new QName(TNS, "Shop"));
        assertEquals("[find, order, stock]", names(binding.getBindingOperations().iterator()).toString());
        assertEquals("document", ((SOAPBinding) ext(binding.getExtensibilityElements(), SOAPBinding.class)).getStyle());
        BindingOperation find = binding.getBindingOperation("find", null, null);
        String signature = SignatureHelper.getSignature(Shop.class.getMethod("find", String.class));
        // The SOAP action joins TNS plus the port type, the operation and the Base64 form of
        // SignatureHelper's Java method signature, separated by '#'.
        assertEquals(TNS + "Shop#find#" + new String(Base64.encode(signature.getBytes("UTF-8"), false), "UTF-8"),
                     ((SOAPOperation) ext(find.getExtensibilityElements(), SOAPOperation.class)).getSoapActionURI());
        assertEquals("literal", ((SOAPBody) ext(find.getBindingInput().getExtensibilityElements(), SOAPBody.class)).getUse());
        Port port = def.getService(new QName(TNS, "JavaService")).getPort("Shop");
        assertEquals("http://localhost:6060/Shop", ((SOAPAddress) ext(port.getExtensibilityElements(), SOAPAddress.class)).getLocationURI());

        // wsdlc compiles the WSDL back into an interface with the same methods
        File src = tmp.newFolder("src");
        // wsdlc writes into package back, so the regenerated Shop does not clash with the original
        // on the class loader.
        com.garnetor.wasp.tools.wsdlc.Main.main(new String[] {"-d", src.getPath(), "-p", "back", wsdl.getPath()});
        File iface = new File(src, "back/Shop.java");
        assertTrue(iface.getPath(), iface.isFile());
        File classes = tmp.newFolder("classes");
        // -sourcepath lets javac also compile the other generated classes that Shop refers to.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"), "-sourcepath", src.getPath(), iface.getPath()));
        // The loader's parent is the test's loader, so classes on the test class path resolve for
        // back.Shop.
        Class back = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader()).loadClass("back.Shop");
        assertEquals(methods(Shop.class, Shop.class), methods(back, Shop.class));
    }

    /** The methods of iface named as in original, by simple type names (wsdlc adds ...Async methods of its own). */
    private static Set methods(Class iface, Class original) {
        Set names = new TreeSet();
        Method[] originals = original.getMethods();
        // Only the names of original's methods are kept, so any extra methods of iface are skipped
        // below.
        for (int i = 0; i < originals.length; i++)
            names.add(originals[i].getName());
        Set methods = new TreeSet();
        Method[] declared = iface.getMethods();
        for (int i = 0; i < declared.length; i++) {
            if (!names.contains(declared[i].getName()))
                continue;
            // A signature reads like "order(Item,int)void throws
            // com.garnetor.wasp.tools.java2wsdl.shop.OrderException"; simple names let parameter
            // and return types from other packages match, while exceptions compare by their full
            // name.
            StringBuffer sb = new StringBuffer(declared[i].getName()).append('(');
            Class[] types = declared[i].getParameterTypes();
            for (int j = 0; j < types.length; j++)
                sb.append(j > 0 ? "," : "").append(types[j].getSimpleName());
            sb.append(')').append(declared[i].getReturnType().getSimpleName());
            Class[] exceptions = declared[i].getExceptionTypes();
            for (int j = 0; j < exceptions.length; j++)
                sb.append(" throws ").append(exceptions[j].getName());
            methods.add(sb.toString());
        }
        return methods;
    }

    /** rpc/encoded over SOAP 1.2: overloads get their own IDs and names, holders are in and out, and the body names SOAP 1.2 encoding. */
    @Test
    public void rpcEncodedSoap12OverloadsAndHolders() throws Exception {
        Definition def = read(generate("--sbs", "rpc", "--ses", "encoded", "--protocol", "soap12", PKG + ".Calc"));
        PortType portType = def.getPortType(new QName(TNS, "Calc"));
        Set inputs = new TreeSet();
        for (Iterator it = portType.getOperations().iterator(); it.hasNext();) {
            Operation op = (Operation) it.next();
            // Both overloads of add come out as operations named add, told apart by their input
            // name and message.
            if (op.getName().equals("add"))
                inputs.add(op.getInput().getName() + " " + op.getInput().getMessage().getQName().getLocalPart());
        }
        assertEquals(2, inputs.size());
        assertTrue(inputs.toString(), inputs.contains("add_1_input Calc_add_1_Request") && inputs.contains("add_2_input Calc_add_2_Request"));

        Operation next = portType.getOperation("next", null, null);
        // The IntHolder parameter appears as part counter in both the input and the output
        // message.
        assertNotNull(next.getInput().getMessage().getPart("counter"));
        assertNotNull(next.getOutput().getMessage().getPart("counter"));

        Binding binding = def.getBinding(new QName(TNS, "Calc"));
        BindingOperation log = binding.getBindingOperation("log", null, null);
        List bodies = log.getBindingInput().getExtensibilityElements();
        // The body is taken as the first extensibility element of the binding input.
        SOAPBody body = (SOAPBody) bodies.get(0);
        assertEquals("encoded", body.getUse());
        assertEquals(List.of("http://www.w3.org/2002/06/soap-encoding"), body.getEncodingStyles());
        // The rpc body carries a namespace, and the test checks only that it is not empty.
        assertNotEquals("", body.getNamespaceURI());
    }
}
