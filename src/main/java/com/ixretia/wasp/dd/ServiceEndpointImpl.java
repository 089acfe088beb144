/*
 * Holds a service endpoint element's settings: path, protocol, WSDL location and service name,
 * security and stub flags, service type, other-methods mode, and references to a processing, a
 * server processing and a service instance. Each of the three references may be left unresolved,
 * marked by a bit in a mask, with a qualified name stored for later lookup. The setters that take
 * names instead build a fresh named child bound to the same deployment descriptor. Flags and names
 * are kept separately, with no check between them.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.ServerProcessing;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

/**
 * This is the implementation of ServiceEndpoint element in the deployment descriptor.
 *
 */
public class ServiceEndpointImpl extends DeploymentPartDNCImpl implements ServiceEndpoint {
    private String path;
    private String wsdlURI;
    private QName wsdlService;
    private String protocol;
    private boolean secure;
    private boolean enableSmartStubs = false;
    private Processing processing;
    private ServerProcessing serverProcessing;
    private ServiceInstance serviceInstance;
    /**
     * Bit mask of the UNRESOLVED_ constants; it starts at zero.
     */
    private int unresolved = 0;

    static public final int UNRESOLVED_PROCESSING = 0x01;
    static public final int UNRESOLVED_SERVER_PROCESSING = 0x02;
    static public final int UNRESOLVED_SERVICE_INSTANCE = 0x04;
    /**
     * Equals 0x07, so passing it to setUnresolved marks all three references unresolved at once.
     */
    static public final int UNRESOLVED_ALL = UNRESOLVED_PROCESSING | UNRESOLVED_SERVER_PROCESSING | UNRESOLVED_SERVICE_INSTANCE;

    private QName unresolvedProcessingQName;
    private QName unresolvedServerProcessingQName;
    private QName unresolvedInstanceQName;

   /**
    * The defaults are constants from the implemented interface; getType and setType read and write
    * this field.
    */
   private int serviceType = TYPE_JAVA;
   private int otherMethods = OTHER_METHODS_NONE;

    public ServiceEndpointImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ServiceEndpointImpl(DeploymentDescriptor dd, DeploymentPart parentElement) {
        super(dd, parentElement);
    }


    public void setProcessing(Processing processing) {
        this.processing = processing;
    }

    /**
     * Replaces the current processing with a new named ProcessingImpl; it gets no parent element,
     * and this method adds it to no list.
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

    public void setServerProcessing(ServerProcessing serverProcessing) {
        this.serverProcessing = serverProcessing;
    }

    public ServerProcessing setServerProcessing(String name) throws DuplicatedNameException {
        ServerProcessingImpl serverProcessing = new ServerProcessingImpl(getDeploymentDescriptor());
        serverProcessing.setName(name);
        this.serverProcessing = serverProcessing;
        return serverProcessing;
    }

    public ServerProcessing getServerProcessing() {
        return serverProcessing;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    /**
     * Builds a ServiceInstanceImpl with both its name and implementation class set, then makes it
     * this endpoint's instance, replacing any earlier one.
     */
    public ServiceInstance setServiceInstance(String name, String implClass) throws DuplicatedNameException {
        ServiceInstanceImpl serviceInstance = new ServiceInstanceImpl(getDeploymentDescriptor());
        serviceInstance.setName(name);
        serviceInstance.setImplementationClass(implClass);
        this.serviceInstance = serviceInstance;
        return serviceInstance;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public int getType() {
      return serviceType;
   }

   public void setType(int type) {
      this.serviceType = type;
   }

   public int getOtherMethods() {
      return otherMethods;
   }

   public void setOtherMethods(int otherMethods) {
      this.otherMethods = otherMethods;
   }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getWsdlURI() {
        return wsdlURI;
    }

    public void setWsdlURI(String url) {
        this.wsdlURI = url;
    }

    public QName getWsdlServiceQName() {
        return wsdlService;
    }

    public void setWsdlServiceQName(QName wsdlService) {
        this.wsdlService = wsdlService;
    }

    public boolean isEnableSmartStubs() {
        return enableSmartStubs;
    }

    public void setEnableSmartStubs(boolean enableSmartStubs) {
        this.enableSmartStubs = enableSmartStubs;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * ORs the bits in, so marks accumulate and cannot be cleared here. For example,
     * UNRESOLVED_PROCESSING then UNRESOLVED_SERVICE_INSTANCE gives 0x05, and
     * isUnresolvedServerProcessing stays false.
     */
    public void setUnresolved(int unresolved) {
        this.unresolved |= unresolved;
    }

    /**
     * Each check tests one bit, so any mix of the three can be reported at the same time.
     */
    public boolean isUnresolvedProcessing() {
       return (unresolved & UNRESOLVED_PROCESSING) != 0;
    }

    public boolean isUnresolvedServerProcessing() {
       return (unresolved & UNRESOLVED_SERVER_PROCESSING) != 0;
    }

    public boolean isUnresolvedInstance() {
        return (unresolved & UNRESOLVED_SERVICE_INSTANCE) != 0;
    }

    public QName getUnresolvedProcessingQName() {
        return unresolvedProcessingQName;
    }

    public QName getUnresolvedServerProcessingQName() {
        return unresolvedServerProcessingQName;
    }

    /**
     * Can be null even when the matching flag is set, since the two are set separately.
     */
    public QName getUnresolvedInstanceQName() {
        return unresolvedInstanceQName;
    }

    public void setUnresolvedProcessingQName(QName qname) {
        this.unresolvedProcessingQName = qname;
    }
    public void setUnresolvedServerProcessingQName(QName qname) {
        this.unresolvedServerProcessingQName = qname;
    }
    public void setUnresolvedInstanceQName(QName qname) {
        this.unresolvedInstanceQName = qname;
    }

}
