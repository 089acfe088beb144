package org.garnetor.webservice.server;

/**
 * A service object told by the server when it starts serving (with its context) and when it ends.
 */
public interface Initializable {
    public void init(WebServiceContext serviceContext);
    public void destroy();
}
