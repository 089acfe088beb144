/*
 * Holds an identifier string, which toString returns unchanged, null included.
 */
package javax.xml.messaging;

public class Endpoint {
    protected String id;
    public Endpoint(String id) {
        this.id = id;
    }
    public String toString() {
        return id;
    }
}
