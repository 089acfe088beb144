/*
 * Adapts the admin service and package repository to the older ServiceAdminInterface. Every
 * service, endpoint and package is addressed by name under an empty context and one fixed
 * namespace URI. Calls are forwarded to AdminService or PackageRepository, and the lifecycle,
 * state and setDebug methods rewrap AdminServiceException as ServiceAdminException. The listing
 * methods turn new-style info objects into old ServiceInfo and PackageInfo through
 * serviceInfoNew2Old and packageNew2Old. While filterOutObsolete is set, listings drop entries
 * whose context or namespace differ from those fixed values.
 */
package com.ixretia.wasp.admin.old;

import com.garnetor.wasp.admin.ServiceAdminException;
import com.ixretia.wasp.admin.AdminService;
import com.ixretia.wasp.admin.AdminServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.MessageAttachment;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.old.PackageInfo;
import org.ixretia.wasp.admin.old.ServiceAdminInterface;
import org.ixretia.wasp.admin.old.ServiceInfo;
import org.ixretia.wasp.dd.DeploymentDescriptor;

public class ServiceAdminService implements ServiceAdminInterface {
    /**
     * Resolved by name from Context when the instance is built. getPackages returns null if this
     * lookup yields null.
     */
    private PackageRepository packageRepository = (PackageRepository)Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
    private AdminService adminService = AdminServiceImpl.getApiInstance();
    /**
     * No code in this class assigns this field again, so getServices and getPackages always apply
     * the context and namespace filter.
     */
    private boolean filterOutObsolete = true;


    public void startService(String serviceName) throws ServiceAdminException {
        try {
            // Each lifecycle method builds a ServiceInstance the same way: empty context, the
            // fixed namespace, and the caller's name passed through unchanged.
            adminService.startServiceInstance(new ServiceInstance("", "http://ixretia.com/wasp/app/3.0", serviceName));
        } catch (AdminServiceException e) {
            // The cause is kept, so callers can reach the AdminServiceException behind the fixed
            // message.
            throw new ServiceAdminException("Unable to manage the service.", e);
        }
    }

    public void stopService(String serviceName) throws ServiceAdminException {
        try {
            adminService.stopServiceInstance(new ServiceInstance("", "http://ixretia.com/wasp/app/3.0", serviceName));
        } catch (AdminServiceException e) {
            throw new ServiceAdminException("Unable to manage the service.", e);
        }
    }

    public void disableService(String serviceName) throws ServiceAdminException {
        try {
            adminService.disableServiceInstance(new ServiceInstance("", "http://ixretia.com/wasp/app/3.0", serviceName));
        } catch (AdminServiceException e) {
            throw new ServiceAdminException("Unable to manage the service.", e);
        }
    }

    public void enableService(String serviceName) throws ServiceAdminException {
        try {
            adminService.enableServiceInstance(new ServiceInstance("", "http://ixretia.com/wasp/app/3.0", serviceName));
        } catch (AdminServiceException e) {
            throw new ServiceAdminException("Unable to manage the service.", e);
        }
    }


    public int getServiceState(String serviceName) throws ServiceAdminException {
        try {
            // Returns the int from serviceInstanceStateControl called with argument 32, without
            // changing it.
            return adminService.serviceInstanceStateControl(new ServiceInstance("", "http://ixretia.com/wasp/app/3.0", serviceName), 32);
        } catch (AdminServiceException e) {
            throw new ServiceAdminException("Unable to manage the service.", e);
        }
    }



    /**
     * Never returns null. A failed lookup, a null list or an empty filtered list gives an empty
     * array. An entry that fails conversion is left out, and the other services are still returned.
     */
    public ServiceInfo[] getServices() {
        ServiceInstanceInfo[] serviceInstanceInfos;

        try {
            serviceInstanceInfos = adminService.getServiceInstances();
        } catch (AdminServiceException e) {
            return new ServiceInfo[0];
        }
        if (serviceInstanceInfos == null) {
            return new ServiceInfo[0];
        }

        if (filterOutObsolete) {
            // keep only services with an empty context and the current target namespace
            final ArrayList filteredServices = new ArrayList();
            for (int i = 0; i < serviceInstanceInfos.length; i++) {
                // For example, a service with context "x", or one under another namespace URI, is
                // dropped.
                if (serviceInstanceInfos[i].serviceInstance.context.equals("") && serviceInstanceInfos[i].serviceInstance.targetNamespace.equals("http://ixretia.com/wasp/app/3.0")) {
                    filteredServices.add(serviceInstanceInfos[i]);
                }
            }
            final int alives = filteredServices.size();
            if (alives == 0) {
                // Returning early gives the same empty array the conversion loop would give. The
                // else branch replaces the array with only the kept entries.
                return new ServiceInfo[0];
            } else {
                serviceInstanceInfos = (ServiceInstanceInfo[])filteredServices.toArray(new ServiceInstanceInfo[0]);
            }
        }




        final ArrayList result = new ArrayList();
        for (int i = 0; i < serviceInstanceInfos.length; i++) {
            final ServiceInfo converted = serviceInfoNew2Old(serviceInstanceInfos[i]);
            // serviceInfoNew2Old returns null on any exception, and only that entry is left
            // out.
            if (converted != null) {
                result.add(converted);
            }
        }
        return (ServiceInfo[])result.toArray(new ServiceInfo[0]);
    }

    /**
     * Unlike getServices, failures here give null rather than an empty array: a null repository, a
     * null list, any exception, or one package whose conversion fails. Only an empty filtered list
     * gives an empty array.
     */
    public PackageInfo[] getPackages() {
        if (packageRepository == null) {
            return null;
        }

        try {
            org.ixretia.wasp.admin.PackageInfo[] packageInfo = packageRepository.getAllPackages();
            if (packageInfo == null) {
                return null;
            }

            PackageInfo[] result = null;

            if (filterOutObsolete) {
                // keep only packages with an empty context and the current target namespace
                final ArrayList filteredPackages = new ArrayList();
                for (int i = 0; i < packageInfo.length; i++) {
                    if (packageInfo[i].pckg.context.equals("") && packageInfo[i].pckg.targetNamespace.equals("http://ixretia.com/wasp/app/3.0")) {
                        filteredPackages.add(packageInfo[i]);
                    }
                }
                final int alives = filteredPackages.size();
                if (alives == 0) {
                    return new PackageInfo[0];
                } else {
                    packageInfo = (org.ixretia.wasp.admin.PackageInfo[])filteredPackages.toArray(new org.ixretia.wasp.admin.PackageInfo[0]);
                }
            }


            result = new PackageInfo[packageInfo.length];
            for (int i = 0; i < packageInfo.length; i++) {
                result[i] = packageNew2Old(packageInfo[i]);
                // One failed conversion discards the whole listing. For example, with three
                // packages where the second has no service instances, the result is null, not two
                // entries.
                if (result[i] == null) {
                    return null;
                }
            }


            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks the package up by name under the fixed context and namespace, with no filtering. A
     * missing package and one whose conversion fails both end in the same ServiceAdminException,
     * which carries no cause.
     */
    public PackageInfo getPackage(String packageName) throws ServiceAdminException {
        org.ixretia.wasp.admin.PackageInfo newPackage = packageRepository.getPackage(new org.ixretia.wasp.admin.Package("", "http://ixretia.com/wasp/app/3.0", packageName));
        if (newPackage != null) {
            PackageInfo result = packageNew2Old(newPackage);
            if (result != null) {
                return result;
            }
        }
        throw new ServiceAdminException("Unable to get package: " + packageName);
    }

    /**
     * Always throws ServiceAdminException, as getClientPackage below does too.
     */
    public String[] getDependentsPackageNames(String packageName) throws ServiceAdminException {
        throw new ServiceAdminException("Method not implemented.");
    }

    public void getClientPackage(String packageName, MessageAttachment packageJar) throws ServiceAdminException {
        throw new ServiceAdminException("Method not implemented.");
    }

    public boolean isDebug(String serviceBindingName) {
        try {
            // The endpoint is built from the binding name and a ServiceInstance whose name is
            // empty as well as its context. The boolean from debugControl with argument 32 is
            // returned as is, and any AdminServiceException reads as false rather than as an
            // error.
            return adminService.debugControl(new ServiceEndpoint(serviceBindingName, new ServiceInstance("", "http://ixretia.com/wasp/app/3.0", "")), 32);
        } catch (AdminServiceException e) {
            return false;
        }
    }

    public void setDebug(String serviceBindingName, boolean state) throws ServiceAdminException {
        try {
            // true passes 2 and false passes 4. The boolean that debugControl returns is ignored.
            adminService.debugControl(new ServiceEndpoint(serviceBindingName, new ServiceInstance("", "http://ixretia.com/wasp/app/3.0", "")), state ? 2 : 4);
        } catch (AdminServiceException e) {
            throw new ServiceAdminException("Unable to manage the service.", e);
        }
    }


    /**
     * Selects descriptor endpoints whose service instance has a null name or a name equal to
     * serviceInstanceName, and skips endpoints with no service instance. It returns null when the
     * descriptor has no endpoints at all, but an empty array when endpoints exist and none match.
     */
    private org.ixretia.wasp.dd.ServiceEndpoint[] getServiceEndpoints(QName serviceInstanceName, DeploymentDescriptor deploymentDescriptor) {
        final ArrayList result = new ArrayList();

        final Collection services = deploymentDescriptor.getServiceEndpoints().values();
        if (services != null && services.size() > 0) {
            final Iterator iterator = services.iterator();
            while (iterator.hasNext()) {
                org.ixretia.wasp.dd.ServiceEndpoint ddService = (org.ixretia.wasp.dd.ServiceEndpoint)iterator.next();
                org.ixretia.wasp.dd.ServiceInstance ddServiceInstance = ddService.getServiceInstance();
                if (ddServiceInstance != null) {
                    // A null-named instance matches every requested name, so such an endpoint is
                    // listed under each service instance of the package.
                    if (ddServiceInstance.getName() == null || ddServiceInstance.getName().equals(serviceInstanceName)) {
                        result.add(ddService);
                    }
                }
            }
            return (org.ixretia.wasp.dd.ServiceEndpoint[])result.toArray(new org.ixretia.wasp.dd.ServiceEndpoint[0]);
        }
        return null;
    }

    /**
     * Copies the plain fields first, then reads the package's deployment descriptor for the
     * author, the library and client flags, and one ServiceInfo per descriptor service instance.
     * It returns null if there are no service instances or the repository throws PackageException.
     * Other runtime exceptions reach the caller.
     */
    private PackageInfo packageNew2Old(org.ixretia.wasp.admin.PackageInfo packageInfo) {
        final PackageInfo result = new PackageInfo();
        result.name = packageInfo.pckg.name;
        result.version = packageInfo.version;
        // Date reads timestamp as milliseconds since the epoch, and toString formats it in the
        // default time zone.
        result.timeStamp = new Date(packageInfo.timestamp).toString();
        result.description = packageInfo.description == null ? "" : packageInfo.description;
        result.overviewURL = packageInfo.docURL;
        result.dependencies = new String[0];

        try {
            final DeploymentDescriptor deploymentDescriptor = packageRepository.getPackageDDAsObject(packageInfo.pckg);
            // A missing packager gives an empty author. A packager whose name is null gives a null
            // author.
            result.author =  deploymentDescriptor.getPackager() == null ? "" : deploymentDescriptor.getPackager().getName();
            result.library = deploymentDescriptor.isLibrary();
            result.hasClientPackage = deploymentDescriptor.isClientPackage();


            final Collection serviceInstances = deploymentDescriptor.getServiceInstances().values();
            if (serviceInstances != null && serviceInstances.size() > 0) {
                result.services = new ServiceInfo[serviceInstances.size()];
                int s = 0;
                final Iterator iterator = serviceInstances.iterator();

                while (iterator.hasNext()) {
                    org.ixretia.wasp.dd.ServiceInstance ddServiceInstance = (org.ixretia.wasp.dd.ServiceInstance)iterator.next();
                    result.services[s] = new ServiceInfo();
                    result.services[s].name = ddServiceInstance.getName().getLocalPart();
                    // Entries built from the descriptor report a fixed state of 1, not the live
                    // state that getServices reads from the admin service.
                    result.services[s].state = 1;
                    result.services[s].hasWSDL = true;

                    // A null from getServiceEndpoints, meaning the descriptor has no endpoints,
                    // leaves bindings null. An empty array gives zero-length bindings.
                    final org.ixretia.wasp.dd.ServiceEndpoint[] services = getServiceEndpoints(ddServiceInstance.getName(), deploymentDescriptor);
                    if (services != null) {
                        final ServiceInfo.ServiceBinding[] serviceBindings = new ServiceInfo.ServiceBinding[services.length];
                        for (int k = 0; k < services.length; k++) {
                            serviceBindings[k] = new ServiceInfo.ServiceBinding();
                            serviceBindings[k].endpoint = services[k].getPath();
                            // Always false here. The live debug flag is read only in
                            // serviceInfoNew2Old.
                            serviceBindings[k].debug = false;
                        }

                        result.services[s].bindings = serviceBindings;
                    } else {
                        result.services[s].bindings = null;
                    }
                    s++;
                }
            } else {
                // A package whose descriptor has no service instances counts as a failed
                // conversion, which makes getPackages drop the whole listing.
                return null;
            }
            result.serverURL = null;
        } catch (PackageException e) {
            return null;
        }

        return result;
    }

    /**
     * Takes the name and the live state from the instance info, then fetches its endpoints from
     * adminService and makes one binding per endpoint, holding that endpoint's debug flag and
     * path. Any exception, including a null endpoint array, gives null.
     */
    private ServiceInfo serviceInfoNew2Old(ServiceInstanceInfo newServiceInstanceInfo) {
        try {
            final ServiceInfo result = new ServiceInfo();
            result.name = newServiceInstanceInfo.serviceInstance.name;
            result.state = newServiceInstanceInfo.state;
            result.hasWSDL = true;

            final ServiceEndpointInfo[] newServiceEndpointInfos = adminService.getServiceInstanceEndpoints(newServiceInstanceInfo.serviceInstance);
            result.bindings = new ServiceInfo.ServiceBinding[newServiceEndpointInfos.length];
            for (int i = 0; i < newServiceEndpointInfos.length; i++) {
                result.bindings[i] = new ServiceInfo.ServiceBinding();
                result.bindings[i].debug = newServiceEndpointInfos[i].debug;
                result.bindings[i].endpoint = newServiceEndpointInfos[i].serviceEndpoint.path;
            }

            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
