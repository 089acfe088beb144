/*
 * Service that handles one org.garnetor.xmlrpc Message per process call.
 */
package org.garnetor.webservice.server;

import org.garnetor.xmlrpc.Message;

public interface XMLService {
    void process(Message msg);
}
