package org.ixretia.wasp.admin.security;

import com.ixretia.wasp.dd.DescriptorConverter;

import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

/**
 * Names of the packages, service instances, endpoints and methods that the admin permissions are
 * granted on; they equal the names the admin services check: the encoded names of the runtime
 * for packages and service instances, the endpoint path on the server for endpoints.
 */
public class PermissionHelper {

    private PermissionHelper() {
    }

    public static String getPackageId(Package pckg) {
        return DescriptorConverter.encodeName(pckg.context, pckg.targetNamespace, pckg.name);
    }

    public static String getServiceInstanceId(String context, ServiceInstance serviceInstance) {
        return DescriptorConverter.encodeName(context, serviceInstance.getName());
    }

    public static String getServiceEndpointId(String context, ServiceEndpoint serviceEndpoint) {
        return DescriptorConverter.ddEndpointToConfigEndpoint(context, serviceEndpoint.getPath());
    }

    /**
     * The operation as "{namespace}name".
     */
    public static String getMethodId(String namespace, String localPart) {
        return "{" + namespace + "}" + localPart;
    }
}
