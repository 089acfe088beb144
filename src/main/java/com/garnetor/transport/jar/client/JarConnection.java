package com.garnetor.transport.jar.client;

import com.garnetor.transport.jdk.client.JdkConnection;
import com.garnetor.transport.jdk.client.JdkRequest;
import com.garnetor.transport.jdk.client.JdkResponse;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;

/**
 * Reads an entry of a jar ("jar:&lt;url&gt;!/&lt;entry&gt;"). The jar file is opened for this
 * read alone and closed with the response, so it is never kept open or cached.
 */
public class JarConnection extends JdkConnection {

    public JarConnection(URI endpoint, TransportMethod method) throws IOException {
        if(method != TransportMethod.GET)
            throw new IOException("Method " + method + " isn't supported for JAR transport");

        URLConnection urlcon = new URL(endpoint.toExternalForm()).openConnection();
        urlcon.setUseCaches(false);
        urlcon.setDoInput(true);
        response = new JdkResponse(urlcon);
        request = new JdkRequest(urlcon, (JdkResponse)response);

        this.endpoint = endpoint;
        this.method = method;
    }
}
