/*
 * Describes one WSDL operation as mapped to a Java method: its names, request and response
 * encodings and element names, SOAP action, operation type, message parts and an optional return
 * part. PartInfo holds each part's schema type or element for the input and the output direction.
 * Both classes render themselves two ways. toString builds a one-line summary. dump writes an
 * indented tree to an IndentCategory, pairing each enter with a leave.
 */
package org.garnetor.wasp.wsdl;

import com.garnetor.debug.IndentCategory;

import java.io.Serializable;
import java.util.HashSet;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

public class SOAPMethodInfo implements Serializable {
    public String signature;
    public String javaMethodName;
    public String[] javaExceptions;
    public boolean rpcOperation;
    public String requestMessageEncodingURI;
    public QName requestName;
    public String responseMessageEncodingURI;
    public QName responseName;
    public String operationName;
    public String inputName;
    public String outputName;
    public String soapAction;

    public PartInfo[] parts;
    public PartInfo returnValuePart;

    /**
     * Direction codes stored in PartInfo.partType; dump prints any value other than 1 or 2 as
     * INOUT.
     */
    public static final int DIR_IN = 1;
    public static final int DIR_OUT = 2;
    public static final int DIR_INOUT = 3;

    // operation types
    public static final int OPERATION_REQUEST_RESPONSE = 0; // in-out
    public static final int OPERATION_ONEWAY = 1; // in
    public static final int OPERATION_SOLICIT_RESPONSE = 2; // out-in
    public static final int OPERATION_NOTIFICATION = 3; // out

    /**
     * Holds one of the OPERATION_ constants; an unset field is 0, which reads as request-response.
     */
    public int operationType;

    public String[] nonJavaFaults;

    public String documentation;

    public static class PartInfo implements Serializable {
        public String partName;
        public int partType;
        public Type inSchemaType; // part type
        public Member inSchemaElement; // part element, can be null if part is defined with a type
        public Type outSchemaType; // part type
        public Member outSchemaElement; // part element, can be null if part is defined with a type
        public boolean isAttachment;
        public String mimeType; // != null if isAttachment==true

        public PartInfo() {
        }

        public String toString() {
            StringBuffer ret = new StringBuffer();
            ret.append("Part[");
            ret.append(partName);
            ret.append(":");
            // A fresh HashSet is passed to toIndentedString on each call. A null type prints as
            // <null>, while a null element goes through append and prints as null.
            ret.append(inSchemaType != null ? inSchemaType.toIndentedString(0, new HashSet()) : "<null>");
            ret.append(":");
            ret.append(inSchemaElement);
            ret.append(":");
            ret.append(outSchemaType != null ? outSchemaType.toIndentedString(0, new HashSet()) : "<null>");
            ret.append(":");
            ret.append(outSchemaElement);
            ret.append("]");
            return ret.toString();
        }

        public void dump(IndentCategory cat) {
            cat.enter(partName);
            // Example: partType 1 prints "type : IN", 2 prints OUT, and 3, 0 or any other value
            // prints INOUT.
            cat.debug(new StringBuffer().append("type : ")
                .append((partType == SOAPMethodInfo.DIR_IN) ? "IN"
                        : (partType == SOAPMethodInfo.DIR_OUT) ? "OUT" : "INOUT")
                .toString());
            cat.leave();
        }
    }

    public String toString() {
        return new StringBuffer().append("SOAPMethodInfo [").append(requestName).append(", ").append(responseName)
            .append(", parts : ").append(parts == null ? 0 : parts.length).append("[").append(formatParts()).append(" ] ")
            .append(" ret ").append((returnValuePart != null) ? returnValuePart.toString() : "<null>").append(" ]")
            .toString();
    }

    private String formatParts() {
        if (parts == null)
            return "";

        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i != 0)
                ret.append(", ");
            if (parts[i] != null)
                ret.append(parts[i].toString());
            else
                ret.append("<null>");
        }
        return ret.toString();
    }

    public void dump(IndentCategory cat) {
        cat.enter(operationName);
        cat.debug(new StringBuffer().append("request  : ").append(requestName).toString());
        cat.debug(new StringBuffer().append("response : ").append(responseName).toString());
        // The return part gets an extra "return" level, and its own dump opens a further level
        // named after the part, so it sits two levels under the operation.
        if (returnValuePart != null) {
            cat.enter("return");
            returnValuePart.dump(cat);
            cat.leave();
        }
        // Parts are logged after the return part, each one level under the operation name.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++)
                parts[i].dump(cat);
        }
        cat.leave();
    }
}
