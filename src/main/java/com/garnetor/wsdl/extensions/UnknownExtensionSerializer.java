package com.garnetor.wsdl.extensions;

import com.garnetor.util.xml.DOMWriter;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;

/**
 * Writes the extension elements that no registered serializer knows: the DOM element of an
 * UnknownExtensibilityElement, such as a schema in the types, with the namespaces it declares or
 * has in scope.
 */
public class UnknownExtensionSerializer implements ExtensionSerializer, Serializable {

    public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
                         PrintWriter pw, Definition def, ExtensionRegistry extReg) {
        // written with write(), not print(), so WSDLWriterImpl's IndentWriter keeps its depth
        pw.write(DOMWriter.serialize(((UnknownExtensibilityElement) extension).getElement(), true, true));
        pw.println();
    }
}
