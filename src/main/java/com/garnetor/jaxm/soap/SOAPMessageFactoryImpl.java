package com.garnetor.jaxm.soap;

import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl;

/**
 * The factory that javax.xml.soap.MessageFactory.newInstance() creates: SOAP 1.1 messages with
 * attachments, as the SAAJ implementation (saaj-impl) builds, parses and writes them.
 */
public class SOAPMessageFactoryImpl extends SOAPMessageFactory1_1Impl {
}
