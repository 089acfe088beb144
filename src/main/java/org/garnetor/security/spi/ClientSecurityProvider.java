package org.garnetor.security.spi;

import java.util.Map;

/**
 * A security provider on the client side, told when it starts and stops securing the calls of a
 * stub (the map holds the stub as "WebServiceStub" and, in turn, each of its interfaces as
 * "WebServiceStubIface").
 */
public interface ClientSecurityProvider {

    void setCurrent(Map stub);

    void unsetCurrent(Map stub);
}
