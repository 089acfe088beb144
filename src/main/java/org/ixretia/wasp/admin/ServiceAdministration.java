/*
 * Controls deployed service instances and their endpoints. It reads the server version and
 * instance information, changes instance state, and lists endpoints singly or in batches. Through
 * integer operation codes it drives interceptors, the message size limit, IP filtering and
 * polymorphism per endpoint. Every method but the version getter declares AdminServiceException.
 */
package org.ixretia.wasp.admin;

public interface ServiceAdministration {

    /**
     * With no import, Version is a type in this package, not org.ixretia.wasp.Version.
     */
    public Version getServerVersion();

    public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException;

    public ServiceInstanceInfo getServiceInstance(ServiceInstance sci) throws AdminServiceException;

    /**
     * Generic state control: an integer operation selects the action and an integer result comes
     * back; the four methods below name single state actions.
     */
    public int serviceInstanceStateControl(ServiceInstance sci, int operation) throws AdminServiceException;

    public void enableServiceInstance (ServiceInstance sci) throws AdminServiceException;

    public void disableServiceInstance (ServiceInstance sci) throws AdminServiceException;

    public void startServiceInstance (ServiceInstance sci) throws AdminServiceException;

    public void stopServiceInstance (ServiceInstance sci) throws AdminServiceException;

    public ServiceEndpointInfo[] getServiceInstanceEndpoints(ServiceInstance sci) throws AdminServiceException;

    /**
     * Batch form of the single-instance endpoint lookup, taking an array of instances and
     * returning one flat endpoint array.
     */
    public ServiceEndpointInfo[] getServiceInstancesEndpoints(ServiceInstance[] scis) throws AdminServiceException;

    public ServiceEndpointInfo getServiceEndpoint(ServiceEndpoint se) throws AdminServiceException;

    /**
     * The operation code decides how the interceptor argument is used; the current interceptor
     * list is returned.
     */
    public InterceptorInfo[] interceptorControl (ServiceEndpoint se, int operation, InterceptorInfo interceptor) throws AdminServiceException;

    public int messageSizeInterceptorControl(ServiceEndpoint se, int operation, int param) throws AdminServiceException;

    /**
     * One call carries both the allow flag and the rule array, and returns the resulting filter
     * information.
     */
    public IpFilterInfo ipFilterInterceptorControl(ServiceEndpoint se, int operation, boolean allow, IpFilterRule[] rules) throws AdminServiceException;

    public Package getPackage(ServiceInstance sci) throws AdminServiceException;

    public boolean polymorphismControl(ServiceEndpoint se, int operation) throws AdminServiceException;

}
