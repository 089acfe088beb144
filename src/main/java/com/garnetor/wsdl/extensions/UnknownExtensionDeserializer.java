package com.garnetor.wsdl.extensions;

/**
 * Handles the extension elements that no registered deserializer knows, as
 * javax.wsdl.extensions.UnknownExtensibilityElement.
 */
public class UnknownExtensionDeserializer extends javax.wsdl.extensions.UnknownExtensionDeserializer {
}
