/*
 * Client-only transport that advertises POST, GET, PUT and DELETE and opens each connection as a
 * JdkConnection. Lifecycle calls do nothing, isStarted is always false, and setHandler and both
 * path-mapping methods return null. The properties passed to newConnection are not used.
 */
package com.garnetor.transport.jdk.client;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

public class JdkClient implements Transport {
    private static HashSet methods = new HashSet(4);

    static{
        methods.add(TransportMethod.POST);
        methods.add(TransportMethod.GET);
        methods.add(TransportMethod.PUT);
        methods.add(TransportMethod.DELETE);
    }

    public void load(Configurable c){
    }

    public void destroy(){
    }

    public void start(org.garnetor.transport.URI uri){
    }

    public void stop(){
    }

    public boolean isStarted(){
        return false;
    }

    public ConnectionHandler setHandler(ConnectionHandler handler){
        return null;
    }

    /**
     * A method outside the four listed still reaches JdkConnection, whose constructor rejects it
     * with an IOException.
     */
    public ClientConnection newConnection(URI endpoint, TransportMethod method, Properties properties) throws IOException {
        return new JdkConnection(endpoint, method);
    }

    public Set getMethods(){
        return methods;
    }

    public int getType(){
        return CLIENT;
    }

    public String getLocalPath(URI absolute){
        return null;
    }

    public Endpoint[] getAbsolutePath(String localPath){
        return null;
    }
}
