/*
 * Opens a java.net.URLConnection for one endpoint and method and wraps it in request and response
 * message objects that callers fetch through the ClientConnection getters. The constructor does
 * all the work: it resolves the URL, sets the connection's input and output flags for the method,
 * builds the JdkRequest and the optional JdkResponse, and sets the HTTP verb. The setters can
 * later replace either message.
 */
package com.garnetor.transport.jdk.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;

public class JdkConnection implements ClientConnection {
    protected URI                 endpoint;
    protected TransportMethod     method;
    protected OutputMessage       request;
    protected InputMessage        response;

    /**
     * Leaves every field null, so the getters return null until the setters are used.
     */
    protected JdkConnection(){}

    public JdkConnection(URI endpoint, TransportMethod method) throws IOException {
        final URL url;
        // If it's our jar resource, then load it as such
        if("resource".equals(endpoint.getScheme())){

            // strip leading '/' since it's not permitted by java.lang.ClassLoader.getResource
            String path = endpoint.getPath();
            // Every leading slash is removed, so a path of "//a/b.xml" becomes "a/b.xml".
            while(path.startsWith("/"))
                path = path.substring(1);

            // The Class object is looked up once and cached in jdkConnectionClass. The resource is
            // found through that class's loader, which returns null when it is missing.
            url = (jdkConnectionClass == null ? jdkConnectionClass = classForName("com.garnetor.transport.jdk.client.JdkConnection") : jdkConnectionClass)
                    .getClassLoader().getResource(path);
            if(url == null)
                throw new IOException("Resource not found: " + path);
        }else{
            url = new URL(endpoint.toExternalForm());
        }

        URLConnection urlcon = url.openConnection();

        // The flags are set while urlcon is still unconnected, since URLConnection rejects them
        // after connecting. Only POST and GET get a JdkResponse, which is also handed to the
        // request; PUT and DELETE leave response null.
        if(method == TransportMethod.POST){

            urlcon.setDoInput(true);
            response = new JdkResponse(urlcon);
            urlcon.setDoOutput(true);
            request = new JdkRequest(urlcon, (JdkResponse)response);

        }else if(method == TransportMethod.GET){

            urlcon.setDoInput(true);
            response = new JdkResponse(urlcon);
            request = new JdkRequest(urlcon, (JdkResponse)response);

        }else if(method == TransportMethod.PUT){

            response = null;
            urlcon.setDoOutput(true);
            request = new JdkRequest(urlcon, null);

        }else if(method == TransportMethod.DELETE){

            response = null;
            request = new JdkRequest(urlcon, null);

        }else{
            throw new IOException("Method " + method + " isn't supported for JDK transport");
        }

        // Only HTTP connections take a verb; resource, file and other non-HTTP URLs proceed with
        // just the doInput and doOutput flags.
        if(urlcon instanceof HttpURLConnection){
            ((HttpURLConnection)urlcon).setRequestMethod(method.toString());
        }

        this.endpoint = endpoint;
        this.method = method;
    }

    /**
     * Timeouts are ignored, so the URLConnection keeps its defaults.
     */
    public void setTimeout(int time){}

    public InputMessage getInputMessage(){
        return response;
    }

    public void setInputMessage(InputMessage message){
        response = message;
    }

    public OutputMessage getOutputMessage(){
        return request;
    }

    public void setOutputMessage(OutputMessage message){
        request = message;
    }

    public TransportMethod getMethod(){
        return method;
    }

    public URI getURI(){
        return endpoint;
    }

    public String getRemoteAddress(){
        return null;
    }

    static Class jdkConnectionClass;
    static Class classForName(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
