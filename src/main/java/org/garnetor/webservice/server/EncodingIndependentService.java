/*
 * Service that handles one encoding-independent message per process call.
 */
package org.garnetor.webservice.server;

public interface EncodingIndependentService {
    void process(EncodingIndependentMessage msg);
}
