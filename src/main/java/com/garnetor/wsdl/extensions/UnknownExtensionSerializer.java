package com.garnetor.wsdl.extensions;

/**
 * Handles the extension elements that no registered serializer knows, as
 * javax.wsdl.extensions.UnknownExtensibilityElement.
 */
public class UnknownExtensionSerializer extends javax.wsdl.extensions.UnknownExtensionSerializer {
}
