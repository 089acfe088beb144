/*
 * Service that handles one transport connection directly per process call.
 */
package org.garnetor.webservice.server;

import org.garnetor.transport.Connection;

public interface RawService {
    void process(Connection cxn);
}
