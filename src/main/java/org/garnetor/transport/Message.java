/*
 * Constants shared by the input and output message classes through inheritance. The status codes
 * carry the numbers of the HTTP status codes of matching meaning, and the string constants name
 * multipart content types.
 */
package org.garnetor.transport;

public interface Message {

    public final static int SC_OK = 200;

    public final static int SC_CREATED = 201;

    public final static int SC_NO_CONTENT = 204;

    public final static int SC_BAD_MESSAGE = 400;

    public final static int SC_UNAUTHORIZED = 401;

    public final static int SC_FORBIDDEN = 403;

    public final static int SC_NOT_FOUND = 404;

    public final static int SC_METHOD_NOT_ALLOWED = 405;

    public final static int SC_UNSUPPORTED_MEDIA_TYPE = 415;

    /**
     * Unlike the other codes here, 427 is not one of the standard HTTP status codes.
     */
    public final static int SC_SOAP_ACTION_REQUIRED = 427;

    public final static int SC_INTERNAL_ERROR = 500;

    public final static int SC_SERVICE_UNAVAILABLE = 503;

    public final static int SC_PROTOCOL_NOT_SUPPORTED = 505;

    public final static String CT_MULTIPART_ALTERNATIVE = "multipart/alternative";

    public final static String CT_MUTLIPART_FORMDATA = "multipart/form-data";

    public final static String CT_MULTIPART_MIXED = "multipart/mixed";

    public final static String CT_MULTIPART_RELATED = "multipart/related";
}
