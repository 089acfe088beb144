package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.Fault;

/**
 * Fills a SOAP fault from an exception.
 */
public interface FaultSerializer {
    void serializeFault(Fault fault, Throwable throwable);
}
