/*
 * A type-safe enumeration of four request methods, each a shared instance paired with an int code.
 * The fromInt and fromString methods map codes and names back to those same four instances.
 */
package org.garnetor.transport;

public class TransportMethod {

    /**
     * Every constructor call overwrites this -1. The "Invalid state" branch of toString is reached
     * only when a subclass passes a code outside 0 to 3.
     */
    private int value = -1;
    public static final int _POST = 0;
    public static final TransportMethod POST = new TransportMethod(_POST);
    public static final int _GET = 1;
    public static final TransportMethod GET = new TransportMethod(_GET);
    public static final int _PUT = 2;
    public static final TransportMethod PUT = new TransportMethod(_PUT);
    public static final int _DELETE = 3;
    public static final TransportMethod DELETE = new TransportMethod(_DELETE);

    protected TransportMethod(int value) {
        this.value=value;
    }

    public int value() {
        return value;
    }

    /**
     * An unknown code such as 4 or -1 throws an unchecked RuntimeException instead of returning
     * null.
     */
    public static TransportMethod fromInt(int value) {
        switch (value) {
            case _POST : return POST;
            case _GET  : return GET;
            case _PUT  : return PUT;
            case _DELETE : return DELETE;
            default:
                throw new RuntimeException("Invalid parameter");
        }
    }

    /**
     * Matching is exact and case-sensitive, so "post" throws, and a null argument fails on
     * value.equals.
     */
    public static TransportMethod fromString(String value) {
        if (value.equals("POST")) {
            return POST;
        } else if (value.equals("GET")) {
            return GET;
        } else if (value.equals("PUT")) {
            return PUT;
        } else if (value.equals("DELETE")) {
            return DELETE;
        } else {
            throw new RuntimeException("Invalid parameter");
        }
    }

    public String toString() {
	// These names match those accepted by fromString, so fromString(m.toString()) returns m for
	// each of the four constants.
	switch(value) {
	    case _POST	: return "POST";
	    case _GET	: return "GET";
	    case _PUT	: return "PUT";
	    case _DELETE : return "DELETE";
	    default :
		return "Invalid state";
	}
    }
}
