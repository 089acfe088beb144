package org.garnetor.wasp.wsdl;

import javax.xml.namespace.QName;

public interface SOAPServiceInfo {
    public QName getServiceQName();

    public String getDocumentation();

    public SOAPPortInfo[] getPortInfos();

    /**
     * Returns port info that matches the specified name of port.
     */
    public SOAPPortInfo getPortInfo(String portName);

    /**
     * Returns every port of this service whose port type is the given QName.
     */
    public SOAPPortInfo[] getPortInfos(QName portTypeQName);
}
