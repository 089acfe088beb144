package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.Fault;

/**
 * Rebuilds an exception from a SOAP fault.
 */
public interface FaultDeserializer {
    Exception deserializeFault(Fault fault);
}
