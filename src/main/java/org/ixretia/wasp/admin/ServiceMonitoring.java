/*
 * Per-endpoint monitoring controls for debug, data throughput and performance, each chosen by an
 * integer operation code.
 */
package org.ixretia.wasp.admin;

public interface ServiceMonitoring {

    public boolean debugControl(ServiceEndpoint se, int operation) throws AdminServiceException;

    public ServiceEndpointThroughputLog dataThroughputControl(ServiceEndpoint se, int operation) throws AdminServiceException;

    public ServiceEndpointPerformanceLog performanceControl(ServiceEndpoint se, int operation) throws AdminServiceException;

}
