/*
 * Client-only transport whose sole advertised method is GET. Every lifecycle call does nothing,
 * isStarted stays false and the path-mapping methods return null, so its one real job is
 * newConnection, which hands the endpoint and method to a new JarConnection and ignores the
 * properties.
 */
package com.garnetor.transport.jar.client;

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

public class JarClient implements Transport {
    /**
     * Shared by all instances and returned as-is by getMethods, so a caller that changes the
     * returned set changes it for every JarClient.
     */
    private static HashSet methods = new HashSet(4);

    static{
        methods.add(TransportMethod.GET);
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

    public ClientConnection newConnection(URI endpoint, TransportMethod method, Properties properties) throws IOException {
        return new JarConnection(endpoint, method);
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
