package com.garnetor.transport.http;

import com.garnetor.transport.ClientServerTransport;
import com.garnetor.transport.http.client.HttpClient;
import com.garnetor.transport.http.server.Jetty;

/**
 * HTTP both ways under one transport entry: the HttpClient sends, the Jetty server receives.
 */
public class Http extends ClientServerTransport {

    public Http() {
        client = new HttpClient();
        server = new Jetty();
    }
}
