/*
 * Packs ShopImpl as three services, SOAP 1.1, SOAP 1.2 and one described by stock.wsdl, and starts
 * them on the test server once for the class. The tests call them through stubs that
 * WebServiceLookup builds from the WSDL at base plus path plus /wsdl. All tests share the base URL
 * and the running server, and lookup casts each stub to ShopClient to reach the asynchronous
 * forms. One test generates and compiles code from stock.wsdl with wsdlc and calls it by
 * reflection, since that interface exists only at run time.
 */
package com.garnetor.wasp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.server.Server;
import com.garnetor.wasp.server.TestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;
import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.MessageAttachment;
import org.garnetor.webservice.client.AsyncReceipt;
import org.garnetor.webservice.client.WebServiceHelper;
import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stubs from the Context's WebServiceLookup calling a service that a package deploys on the
 * project's server, over SOAP 1.1 (/Shop) and SOAP 1.2 (/Shop12), and as stock.wsdl says (/Stock).
 */
public class StubTest {

    /** The client's view: Shop and the asynchronous form that wsdlc generates for find and twice. */
    public interface ShopClient extends Shop {
        FindAsyncReceipt findAsync(Item query);

        TwiceAsyncReceipt twiceAsync(int n);

        TwiceAsyncReceipt twiceAsync(String text);

        /**
         * Both twice overloads share this receipt, so getResult is typed Object. The int form
         * comes back boxed, matching the Integer 8 the test compares with.
         */
        interface TwiceAsyncReceipt extends AsyncReceipt {
            Object getResult();
        }

        interface FindAsyncReceipt extends AsyncReceipt {
            Item[] getResult();

            Exception getException();
        }
    }

    private static String base;

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static String stockWSDL() throws Exception {
        // The WSDL is a resource beside this class and is handed on as a file path, both to the
        // package builder and to wsdlc.
        return new File(StubTest.class.getResource("stock.wsdl").toURI()).getPath();
    }

    @BeforeClass
    public static void start() throws Exception {
        // The three services share ShopImpl and differ only in name, path, the soap12 protocol of
        // Shop12 and the WSDL given for Stock.
        File classes = new File(ShopImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        base = TestServer.start(TestServer.makePackage(Files.createTempDirectory("stubtest").toFile(),
            "-p", "Shop", "-n", "Shop", "-u", "/Shop", "-c", ShopImpl.class.getName(),
            "-n", "Shop12", "-u", "/Shop12", "-c", ShopImpl.class.getName(), "--protocol", "soap12",
            "-n", "Stock", "-u", "/Stock", "-c", ShopImpl.class.getName(), "-w", stockWSDL(), "-s", classes.getPath()));
    }

    @AfterClass
    public static void stop() {
        Server.shutdown();
    }

    private static ShopClient lookup(String path) throws Exception {
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        return (ShopClient) lookup.lookup(base + path + "/wsdl", ShopClient.class);
    }

    private static Item query(String name, int count) {
        Item query = new Item();
        query.setName(name);
        query.setCount(count);
        return query;
    }

    private static void callsWithBeansArraysAndFaults(ShopClient shop) throws Exception {
        // find names its items with the query name plus 1 up to the count, here nut1 and nut2.
        // Index 1 is therefore nut2 with count 2.
        Item[] items = shop.find(query("nut", 2));
        assertEquals(2, items.length);
        assertEquals("nut2", items[1].getName());
        assertEquals(2, items[1].getCount());
        try {
            // An empty name makes the service throw NotFound, and the stub turns the SOAP fault
            // back into that declared exception with the service's text in its message.
            shop.find(query("", 1));
            fail("no fault");
        } catch (NotFound expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("nothing is named"));
        }
    }

    @Test
    public void soap11StubCallsTheService() throws Exception {
        callsWithBeansArraysAndFaults(lookup("/Shop"));
    }

    @Test
    public void soap12StubCallsTheService() throws Exception {
        callsWithBeansArraysAndFaults(lookup("/Shop12"));
    }

    @Test
    public void attachmentGoesAndComesBack() throws Exception {
        MessageAttachment data = new MessageAttachment();
        data.setData(new ByteArrayInputStream("jar bytes".getBytes("UTF-8")));
        data.setContentType("application/binary");
        MessageAttachment answer = lookup("/Shop").echo(data);
        assertEquals("JAR BYTES", new String(answer.getData().readAllBytes(), "UTF-8"));
    }

    @Test
    public void asyncCallIsWaitedForWithSelect() throws Exception {
        ShopClient shop = lookup("/Shop");
        ShopClient.FindAsyncReceipt receipt = shop.findAsync(query("bolt", 3));
        // The test expects select to report index 0, the position of its only receipt, within the
        // limit of 30000.
        assertEquals(0, WebServiceHelper.select(new AsyncReceipt[] {receipt}, 30000));
        assertEquals("bolt3", receipt.getResult()[2].getName());
        assertEquals(null, receipt.getException());
        // The empty-name fault comes back on the receipt through getException, not as a thrown
        // exception.
        assertTrue(shop.findAsync(query("", 1)).getException() instanceof NotFound);
        // an overloaded operation: each asynchronous form runs the method of its argument types
        assertEquals(8, shop.twiceAsync(4).getResult());
        assertEquals("abab", shop.twiceAsync("ab").getResult());
    }

    /** The public method of the name called on the object. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // The first public method with a matching name is taken, whatever its parameter types, so
        // a name passed here must not be overloaded on the target.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                // invoke returns primitive results boxed, so the count 3 arrives as an Integer and
                // equals the int literals in the assertions.
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** wsdlc's code of an operation with an out and an in-out part, called asynchronously and with holders. */
    @Test
    public void asyncCallOfWsdlcCodeGivesTheOutValues() throws Exception {
        File dir = Files.createTempDirectory("stubgen").toFile();
        // wsdlc writes the generated sources under dir in package gen. Only gen/Stock.java is
        // compiled, on the test class path so its types resolve, and 0 is the compiler's success
        // code.
        com.garnetor.wasp.tools.wsdlc.Main.main(new String[] {"-d", dir.getPath(), "-p", "gen", stockWSDL()});
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
            new File(dir, "gen/Stock.java").getPath()));
        // The loader's parent is the test's loader, so the generated interface sees the same
        // runtime classes as the stub that lookup builds for it.
        Class iface = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader()).loadClass("gen.Stock");
        Object stock = ((WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup"))
            .lookup(base + "/Stock/wsdl", iface);

        // count of "nut" returns its length, 3. The stock is ten times that, 30, and the note
        // "old" gets " nut" appended to give "old nut". The asynchronous form carries these
        // out-values in its params object.
        AsyncReceipt receipt = (AsyncReceipt) call(stock, "countAsync", "nut", "old");
        assertEquals(0, WebServiceHelper.select(new AsyncReceipt[] {receipt}, 30000));
        assertEquals(3, call(receipt, "getResult"));
        Object params = call(receipt, "getParams");
        assertEquals(30, call(params, "getStock"));
        assertEquals("old nut", call(params, "getNote"));

        // In the synchronous form the IntHolder receives the stock value 30, and the StringHolder
        // goes in as "old" and comes back as "old nut".
        IntHolder count = new IntHolder();
        StringHolder note = new StringHolder("old");
        assertEquals(3, call(stock, "count", "nut", count, note));
        assertEquals(30, count.value);
        assertEquals("old nut", note.value);
    }

    /** The server's user store of a new home has admin/changeit; a wrong password is refused. */
    @Test
    public void credentialsGoWithTheCalls() throws Exception {
        ShopClient shop = lookup("/Shop");
        try {
            // The credentials are set after shop was looked up, so the stub picks them up for the
            // calls that follow.
            ToolsSetup.setSecurity("admin", "wrong");
            try {
                shop.find(query("a", 1));
                fail("no refusal");
            } catch (RuntimeWrappedException expected) {
                // The server's 401 reply reaches the caller wrapped in RuntimeWrappedException,
                // with the status in its message.
                assertTrue(expected.getMessage(), expected.getMessage().contains("401"));
            }
            ToolsSetup.setSecurity("admin", "changeit");
            assertEquals(1, shop.find(query("a", 1)).length);
        } finally {
            // resetSecurity runs whatever the outcome, so the credentials set here are not left in
            // place for other tests.
            ToolsSetup.resetSecurity();
        }
    }

    /**
     * No server listens at the fresh port, so the WSDL cannot be fetched and lookup throws the
     * expected exception.
     */
    @Test(expected = WebServiceLookupException.class)
    public void nothingListensAtTheURL() throws Exception {
        ((WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup"))
            .lookup("http://127.0.0.1:" + freePort() + "/Shop/wsdl", Shop.class);
    }
}
