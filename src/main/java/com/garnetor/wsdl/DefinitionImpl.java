package com.garnetor.wsdl;

import javax.wsdl.Operation;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

/**
 * The WSDL definition of one document. Port types and operations are the project's own, so the
 * reader can complete placeholders in place; items of this document alone are found by
 * getLocalDefinition.
 */
public class DefinitionImpl extends com.ibm.wsdl.DefinitionImpl {

    public PortType createPortType() {
        return new PortTypeImpl();
    }

    public Operation createOperation() {
        return new OperationImpl();
    }

    /**
     * Returns the message, port type or binding (kind "message", "portType" or "binding") of that
     * name defined in this document, not in its imports, or null.
     */
    public Object getLocalDefinition(String kind, QName name) {
        if ("message".equals(kind))
            return messages.get(name);
        if ("portType".equals(kind))
            return portTypes.get(name);
        if ("binding".equals(kind))
            return bindings.get(name);
        return null;
    }
}
