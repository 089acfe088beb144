/*
 * Holds a service client element's settings: a protocol, an endpoint, a port type, and references
 * to one processing and one client processing. Either reference may be left unresolved. That is
 * recorded as a bit in a flag mask, with the qualified name kept for later lookup. Flags and names
 * are set separately, and nothing here ties them together.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.ClientProcessing;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.ServiceClient;

/**
 * This is the implementation of ServiceClient element in the deployment descriptor.
 *
 */
public class ServiceClientImpl extends DeploymentPartDNCImpl implements ServiceClient {
    private String protocol;
    private Processing processing;
    private ClientProcessing clientProcessing;
    private Endpoint serviceURI;
    private QName servicePortType;

    /**
     * Bit mask of the UNRESOLVED_ constants; at zero, both unresolved checks return false.
     */
    private int unresolved = 0;

    static public final int UNRESOLVED_PROCESSING = 0x01;
    static public final int UNRESOLVED_CLIENT_PROCESSING = 0x02;
    private QName unresolvedProcessingQName;
    private QName unresolvedClientProcessingQName;

    public ServiceClientImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ServiceClientImpl(DeploymentDescriptor dd, DeploymentPart parentElement) {
        super(dd, parentElement);
    }

    public void setProcessing(Processing processing) {
        this.processing = processing;
    }

    /**
     * Replaces any earlier processing with a new named ProcessingImpl built from only the
     * deployment descriptor; this method adds it to no list.
     */
    public Processing setProcessing(String name) throws DuplicatedNameException {
        ProcessingImpl processing = new ProcessingImpl(getDeploymentDescriptor());
        processing.setName(name);
        this.processing = processing;
        return processing;
    }

    public Processing getProcessing() {
        return processing;
    }

    public void setClientProcessing(ClientProcessing clientProcessing) {
        this.clientProcessing = clientProcessing;
    }

    /**
     * Works like setProcessing(String): it replaces the current client processing with a new named
     * ClientProcessingImpl.
     */
    public ClientProcessing setClientProcessing(String name) throws DuplicatedNameException {
        ClientProcessingImpl clientProcessing = new ClientProcessingImpl(getDeploymentDescriptor());
        clientProcessing.setName(name);
        this.clientProcessing = clientProcessing;
        return clientProcessing;
    }

    public ClientProcessing getClientProcessing() {
        return clientProcessing;
    }

    public org.garnetor.transport.client.Endpoint getServiceURI() {
        return serviceURI;
    }

    public void setServiceURI(Endpoint serviceURI) {
        this.serviceURI = serviceURI;
    }

    public QName getServicePortType() {
        return servicePortType;
    }

    public void setServicePortType(QName servicePortType) {
        this.servicePortType = servicePortType;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * ORs the bits in, so flags accumulate and none can be cleared. Passing UNRESOLVED_PROCESSING
     * and then UNRESOLVED_CLIENT_PROCESSING leaves 0x03, and both checks return true. Passing zero
     * changes nothing.
     */
    public void setUnresolved(int unresolved) {
        this.unresolved |= unresolved;
    }

    public boolean isUnresolvedProcessing() {
       return (unresolved & UNRESOLVED_PROCESSING) != 0;
    }

   public boolean isUnresolvedClientProcessing() {
       return (unresolved & UNRESOLVED_CLIENT_PROCESSING) != 0;
   }

    /**
     * Set independently of the flag, so it can be null while the flag is set.
     */
    public QName getUnresolvedProcessingQName() {
        return unresolvedProcessingQName;
    }
    public void setUnresolvedProcessingQName(QName qname) {
        this.unresolvedProcessingQName = qname;
    }

    public QName getUnresolvedClientProcessingQName() {
        return unresolvedClientProcessingQName;
    }
    public void setUnresolvedClientProcessingQName(QName qname) {
        this.unresolvedClientProcessingQName = qname;
    }

}
