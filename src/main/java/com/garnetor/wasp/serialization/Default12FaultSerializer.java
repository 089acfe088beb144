/*
 * Writes faults like the parent serializer but with the SOAP 1.2 receiver fault code.
 */
package com.garnetor.wasp.serialization;

import javax.xml.namespace.QName;

import org.garnetor.xmlrpc.Constants;

public class Default12FaultSerializer extends DefaultFaultSerializer
{

    @Override
    protected QName getServerFaultCode() {
        return Constants.RECEIVER_FAULT_CODE_12;
    }

}
