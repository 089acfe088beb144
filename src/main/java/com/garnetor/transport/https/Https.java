package com.garnetor.transport.https;

import com.garnetor.transport.ClientServerTransport;
import com.garnetor.transport.https.client.HttpsClient;
import com.garnetor.transport.https.server.Jettys;

/**
 * HTTPS both ways under one transport entry: the HttpsClient sends, the Jettys server receives.
 */
public class Https extends ClientServerTransport {

    public Https() {
        client = new HttpsClient();
        server = new Jettys();
    }
}
