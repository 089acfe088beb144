/*
 * Administers a running WASP server: it reports and changes the state of service instances, reads
 * endpoint bindings, installs per-endpoint interceptors (message size, IP filter, throughput,
 * performance), switches debugging and polymorphism, and edits endpoint security settings. Most
 * public methods check the descriptor and a permission through WASPAccessController. They then act
 * either on live objects (service manager, state manager, an endpoint's WSContext, the interceptor
 * repository) or on binding configuration from the Configurator, keyed by endpoint path. The
 * control methods branch on an integer operation code and throw for unknown codes, except
 * ipFilterInterceptorControl, which returns null. Security changes are written to the binding
 * config first and then applied to the live endpoint through Current, and interceptor lists can be
 * persisted as a per-path chain in the package configuration.
 */
package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;
import com.garnetor.wasp.interceptor.DebugInterceptor;
import com.garnetor.wasp.interceptor.IPFilterInterceptor;
import com.garnetor.wasp.server.DisabledServiceException;
import com.garnetor.wasp.server.ServiceInstance;
import com.garnetor.wasp.server.ServiceManager;
import com.ixretia.security.server.AZServiceMediator;
import com.ixretia.wasp.admin.interceptor.DataThroughputInterceptor;
import com.ixretia.wasp.admin.interceptor.MsgSizeCheckerInterceptor;
import com.ixretia.wasp.admin.interceptor.PerformanceInterceptor;
import com.ixretia.wasp.admin.interceptor.StoreInterceptorChainHelper;
import com.ixretia.wasp.admin.preferences.ServerPreferencesImpl;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.server.Current;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.config.InterceptorChainConfig;
import org.garnetor.wasp.config.ProcessingConfiguration;
import org.garnetor.wasp.config.SecurityModuleConfig;
import org.garnetor.wasp.config.WASPConfiguration;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorRepository;
import org.garnetor.wasp.server.InvalidEndpointPathException;
import org.garnetor.wasp.server.InvalidStateTransitionException;
import org.garnetor.wasp.server.ServiceInstanceNotFoundException;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.ServiceState;
import org.garnetor.wasp.server.ServiceStateManager;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.wasp.server.config.GetServiceBindingConfig;
import org.garnetor.wasp.server.config.ServiceBindingConfig;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;
import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSSecurityMechsPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.WASPAccessController;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.Version;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Service for administration of WASP. This service uses the {@link com.garnetor.wasp.server.ServiceManager} and
 * {@link org.garnetor.config.Configurator}.
 */
public class AdminServiceImpl implements AdminService, Initializable {

    /**
     * Logger category named after this class. It is used for debug tracing while storing
     * interceptor chains and for error reports when a security provider is unknown or an identity
     * association cannot be authenticated or installed.
     */
    private static final Category cat = Category.getCategory(AdminServiceImpl.class.getName());

    /** Reference to service state manager. */
    private ServiceStateManager serviceStateManager;

    /** Reference to service manager. */
    private ServiceManager serviceManager;

    /** Reference to configurator. */
    private Configurator configurator;

    /**
     * Registry of named interceptor instances. The control methods look an interceptor up or
     * register it here by name, then add that name to an endpoint's own interceptor list. The list
     * holds only names, so an instance must be in the repository for the name to refer to
     * anything.
     */
    private InterceptorRepository interceptorRepository;

    /** Server preferences. */
    private ServerPreferencesImpl serverPreferences;

    /** Package repository. */
    private PackageRepository packageRepository;

    /**
     * Shared instance handed out by getApiInstance. The first AdminServiceImpl ever constructed
     * becomes this value, whether it was built by getApiInstance or directly. Later instances do
     * not replace it.
     */
    private static AdminService apiInstance = null;

    /**
     * Lock held around reading and writing a binding's authorization-required flag.
     * setAuthorizationRequired and isAuthorizationRequired therefore never touch the same config
     * at the same moment through this object. Being private, it coordinates only calls made
     * through this class.
     */
    private final Object azSync = new Object();

    /**
     * Known accepting security provider names, each mapped to a flag read by
     * checkAcceptingProviders. At most one name mapped to FALSE may appear in a provider list.
     * Names mapped to TRUE, and names not in the map at all, are not limited.
     */
    private static final HashMap WASP_SEC_PROVIDERS = new HashMap(11);

    static {
        // Only SSL is marked TRUE. With these entries a list such as {SSL, HttpBasic} passes, but
        // {HttpBasic, HttpDigest} is rejected because both names map to FALSE. The placeholder
        // "no" also maps to FALSE, so it cannot be combined with HttpBasic, HttpDigest or SPKM.
        WASP_SEC_PROVIDERS.put("HttpBasic", Boolean.FALSE);
        WASP_SEC_PROVIDERS.put("HttpDigest", Boolean.FALSE);
        WASP_SEC_PROVIDERS.put("SPKM", Boolean.FALSE);
        WASP_SEC_PROVIDERS.put("SSL", Boolean.TRUE);
        WASP_SEC_PROVIDERS.put("no", Boolean.FALSE);
    }

    /**
     * Shared zero-length array. getAcceptingSecurityProviders returns it when the configured list
     * consists of the single placeholder name "no", so callers see no providers rather than the
     * placeholder.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Static function  which returns instance of AdminService
     *
     * @return instance of AdminService
     */
    public static AdminService getApiInstance() {
        // Lazy creation on first call. The constructor also stores the first instance in
        // apiInstance, so on this path both assignments set the same object.
        if (apiInstance == null) {
            apiInstance = new AdminServiceImpl();
        }
        return apiInstance;
    }

    public AdminServiceImpl() {
        // Every collaborator is looked up by its registered name from the shared Context while the
        // object is built. They must therefore be registered before construction, because no
        // method looks them up again later.
        this.serviceStateManager = (ServiceStateManager) Context.getInstance("org.garnetor.wasp.server.ServiceStateManager");
        this.serviceManager = (ServiceManager) Context.getInstance("org.garnetor.wasp.server.ServiceManager");
        this.configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        this.interceptorRepository = (InterceptorRepository) Context.getInstance("org.garnetor.wasp.InterceptorRepository");
        this.packageRepository = (PackageRepository) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
        // Preferences come from ServerPreferencesImpl.getInstance rather than from Context. init
        // and destroy forward the web service lifecycle to that object.
        this.serverPreferences = ServerPreferencesImpl.getInstance();
        // Makes the first constructed object the shared instance, so a directly constructed
        // service is also what getApiInstance returns from then on.
        if (apiInstance == null) {
            apiInstance = this;
        }
    }

    /**
     * Lifecycle hook: passes the service context to the preferences object. destroy releases it in
     * the same way.
     */
    public void init(WebServiceContext serviceContext) {
        serverPreferences.init(serviceContext);
    }

    public void destroy() {
        serverPreferences.destroy();
    }

    /**
     * Builds a fresh Version on each call from fixed product strings and the Java and operating
     * system values held in org.ixretia.wasp.Version. No permission is checked.
     */
    public Version getServerVersion() {
        return new Version("WASP", "Ixretia WASP Server for Java", "200208281552", "4.0SP2", "4.0SP2", org.ixretia.wasp.Version.javaVersion, org.ixretia.wasp.Version.osName, org.ixretia.wasp.Version.osVersion);
    }

    public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException {

        // Takes the encoded names of all registered service instances from the service manager. A
        // null array is treated as an error, whereas an empty one gives an empty result.
        String[] serviceNames = this.serviceManager.getServiceInstanceNames();
        if (serviceNames == null)
            throw new AdminServiceException("Unable to get service instance names - null.");
        ArrayList resultHelper = new ArrayList();
        // One NameHolder is reused across the loop. decodeName refills it from each encoded name,
        // and toServiceInstance writes the decoded parts into a new descriptor created for that
        // entry.
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();
        ServiceState serviceState = null;
        ServiceInstanceInfo serviceInstanceInfo = null;
        ServiceInstance serviceInstance = null;
        for (int i = 0; i < serviceNames.length; i++) {
            DescriptorConverter.decodeName(serviceNames[i], nameHolder);
            try {
                // The state is read first. Any exception for this name, whether not found,
                // disabled or anything else, silently drops that instance from the list. A service
                // that disappears between the name listing and this call therefore does not fail
                // the whole request.
                serviceState = this.serviceManager.getServiceState(serviceNames[i]);
                serviceInstanceInfo = new ServiceInstanceInfo();
                serviceInstanceInfo.state = serviceState.value();
                serviceInstanceInfo.serviceInstance = new org.ixretia.wasp.admin.ServiceInstance();
                nameHolder.toServiceInstance(serviceInstanceInfo.serviceInstance);
                // A state value of 0 skips fetching the instance object and reports zero requests.
                // Otherwise the request counter is read from the live instance, and a null
                // instance also counts as zero.
                if (serviceState.value() == 0) {
                    serviceInstanceInfo.requests = 0;
                } else {
                    serviceInstance = this.serviceManager.getServiceInstanceObject(serviceNames[i]);
                    serviceInstanceInfo.requests = serviceInstance == null ? 0 : serviceInstance.getRequestsCount();
                }
                resultHelper.add(serviceInstanceInfo);
            } catch (ServiceInstanceNotFoundException e) {
            } catch (DisabledServiceException e) {
            } catch (Throwable e) {
            }
        }
        // Filtering happens after the list is built. accessControllerFilter keeps only instances
        // for which the caller holds WSConfigPermission with action 1, so unauthorised entries are
        // dropped instead of causing an exception.
        ServiceInstanceInfo[] result = accessControllerFilter((ServiceInstanceInfo[]) resultHelper.toArray(new ServiceInstanceInfo[0]));
        return result;
    }


    public ServiceInstanceInfo getServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {

		if (serviceInstance == null)
			throw new AdminServiceException("Service instance descriptor can't be null!");
		// The descriptor's context, target namespace and name are combined by
		// DescriptorConverter.encodeName into the key the service manager uses. A null key is
		// rejected before any lookup.
		String serviceName = DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
		if (serviceName == null)
			throw new AdminServiceException("Service instance name can't be null!");
		// Unlike getServiceInstances, which filters silently, this method checks the permission up
		// front and throws when it is missing.
		WASPAccessController.checkPermission(new WSConfigPermission(serviceName, 1));
		ServiceState serviceState;
		ServiceInstance serviceInstanceMng;
		int requests;
		try {
			// Any failure of the state lookup is reported as not found. A failure while reading
			// the request count below is ignored instead and leaves requests at 0.
			serviceState = this.serviceManager.getServiceState(serviceName);
			serviceInstanceMng = null;
			requests = 0;
		} catch (ServiceInstanceNotFoundException e) {
			throw new AdminServiceException("Service instance not found.", e);
		} catch (Throwable e) {
			throw new AdminServiceException("Service instance not found.", e);
		}

		try {
			// The request count is read only when the state value is nonzero, matching
			// getServiceInstances.
			if (serviceState.value() != 0) {
				if ((serviceInstanceMng = this.serviceManager.getServiceInstanceObject(serviceName)) != null)
					requests = serviceInstanceMng.getRequestsCount();
			}
		} catch (DisabledServiceException e) {
		} catch (Throwable e) {
		}
		// The info carries the caller's own descriptor object, not a decoded one.
		return new ServiceInstanceInfo(serviceInstance, serviceState.value(), requests);
    }


    public ServiceEndpointInfo[] getServiceInstanceEndpoints(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {

        if (serviceInstance == null)
            throw new AdminServiceException("Service instance descriptor can't be null!");
        String serviceName = DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
        // A null encoded name returns null, while lookup failures below return an empty array.
        // getServiceInstancesEndpoints accepts either and adds nothing.
        if (serviceName == null)
            return null;
        String[] endpoints;

        try {
            endpoints = this.serviceManager.getServiceEndpointsPaths(serviceName);
        } catch (ServiceInstanceNotFoundException e) {
            return new ServiceEndpointInfo[0];
        } catch (Throwable e) {
            return new ServiceEndpointInfo[0];
        }

        if (endpoints != null) {
            // Entries are keyed by their ServiceEndpoint, so the result follows HashMap iteration
            // order rather than the order of paths from the service manager. Whether two entries
            // collapse into one depends on ServiceEndpoint's equals and hashCode.
            HashMap resultAux = new HashMap();
            ServiceEndpointStatus[] serviceEndpointStatus = null;
            ServiceEndpointInfo serviceEndpointInfo = null;
            for (int i = 0; i < endpoints.length; i++) {
                serviceEndpointInfo = new ServiceEndpointInfo();
                serviceEndpointInfo.serviceEndpoint = new ServiceEndpoint(endpoints[i], serviceInstance);
                serviceEndpointStatus = detectServiceEndpointStatus(serviceEndpointInfo.serviceEndpoint);
                // No binding config of either kind: the endpoint is still listed, with debug off
                // and transport method 2.
                if (serviceEndpointStatus == null) {
                    serviceEndpointInfo.debug = false;
                    serviceEndpointInfo.serviceEndpoint.transportMethod = 2;
                    resultAux.put(serviceEndpointInfo.serviceEndpoint, serviceEndpointInfo);
                } else if (serviceEndpointStatus.length == 1) {
                    serviceEndpointInfo.debug = serviceEndpointStatus[0].debug;
                    serviceEndpointInfo.serviceEndpoint.transportMethod = serviceEndpointStatus[0].transportMethod;
                    resultAux.put(serviceEndpointInfo.serviceEndpoint, serviceEndpointInfo);
                } else {
                    serviceEndpointInfo.debug = serviceEndpointStatus[0].debug;
                    serviceEndpointInfo.serviceEndpoint.transportMethod = serviceEndpointStatus[0].transportMethod;
                    resultAux.put(serviceEndpointInfo.serviceEndpoint, serviceEndpointInfo);
                    ServiceEndpoint serviceEndpointAux = new ServiceEndpoint(serviceEndpointInfo.serviceEndpoint.path, serviceEndpointInfo.serviceEndpoint.serviceInstance);
                    serviceEndpointAux.transportMethod = serviceEndpointStatus[1].transportMethod;
                    resultAux.put(serviceEndpointAux, new ServiceEndpointInfo(serviceEndpointAux, serviceEndpointStatus[1].debug));
                }
            }

            // Entries the caller may not read, judged by WSConfigPermission action 1 on the
            // endpoint path, are removed from the result.
            ServiceEndpointInfo[] result = accessControllerFilter((ServiceEndpointInfo[]) resultAux.values().toArray(new ServiceEndpointInfo[0]));
            return result;
        } else {
            return new ServiceEndpointInfo[0];
        }
    }


    public ServiceEndpointInfo[] getServiceInstancesEndpoints(org.ixretia.wasp.admin.ServiceInstance[] serviceInstances) throws AdminServiceException {

        ArrayList resultAux = new ArrayList();
        // Concatenates the per-instance results, each already permission-filtered by
        // getServiceInstanceEndpoints. Null elements in the input are skipped, but a null array
        // itself is an error.
        if (serviceInstances != null) {
            ServiceEndpointInfo[] serviceEndpointInfos = null;
            for (int i = 0; i < serviceInstances.length; i++) {
                if (serviceInstances[i] != null) {
                    serviceEndpointInfos = getServiceInstanceEndpoints(serviceInstances[i]);
                    if (serviceEndpointInfos != null) {
                        try {
                            for (int j = 0; j < serviceEndpointInfos.length; j++) {
                                resultAux.add(serviceEndpointInfos[j]);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return (ServiceEndpointInfo[]) resultAux.toArray(new ServiceEndpointInfo[0]);
        } else {
            throw new AdminServiceException("Service instances array can't be null!");
        }
    }


    public ServiceEndpointInfo getServiceEndpoint(ServiceEndpoint serviceEndpoint) throws AdminServiceException {

        if (serviceEndpoint != null) {
            // The instance name is encoded for the permission check, so
            // serviceEndpoint.serviceInstance must be non-null. This check is on the instance
            // name, while the endpoint filter used by the list methods checks endpoint paths.
            String serviceName = DescriptorConverter.encodeName(serviceEndpoint.serviceInstance.context, serviceEndpoint.serviceInstance.targetNamespace, serviceEndpoint.serviceInstance.name);
            WASPAccessController.checkPermission(new WSConfigPermission(serviceName, 1));
            ServiceEndpointStatus[] serviceEndpointStatus = null;
            ServiceEndpointInfo serviceEndpointInfo = new ServiceEndpointInfo();
            serviceEndpointInfo.serviceEndpoint = serviceEndpoint;
            serviceEndpointStatus = detectServiceEndpointStatus(serviceEndpoint);
            // Without any binding config the endpoint is reported with debug off instead of
            // failing.
            if (serviceEndpointStatus == null)
                serviceEndpointInfo.debug = false;
            else if (serviceEndpointStatus.length == 1) {
                // With a single config, the caller's transport method must match it exactly. For
                // example, asking with transport 4 for a path that has only a ServiceBinding
                // (status transport 2) throws.
                if (serviceEndpoint.transportMethod == serviceEndpointStatus[0].transportMethod)
                    serviceEndpointInfo.debug = serviceEndpointStatus[0].debug;
                else
                    throw new AdminServiceException("Unknown service endpoint descriptor (transport method)!");
            } else {
                // With both configs, a transport method matching the first status (2) uses its
                // flag, and any other value falls back to the second status's flag.
                if (serviceEndpoint.transportMethod == serviceEndpointStatus[0].transportMethod)
                    serviceEndpointInfo.debug = serviceEndpointStatus[0].debug;
                else
                    serviceEndpointInfo.debug = serviceEndpointStatus[1].debug;
            }
            return serviceEndpointInfo;
        } else {
            throw new AdminServiceException("Service endpoint descriptor can't be null!");
        }
    }

    public org.ixretia.wasp.admin.Package getPackage(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {

        if (serviceInstance == null)
            throw new AdminServiceException("Provided service instance descriptor is null.");
        // A descriptor without a context has no package to search and yields null.
        if (serviceInstance.context == null)
            return null;
        // Packages are searched within the instance's context, and the first one whose deployment
        // descriptor lists the instance name wins. WASPGetPermission is checked on that package's
        // encoded name only after a match, so a missing permission throws only when a package is
        // found.
        PackageInfo[] packageInfos = this.packageRepository.getPackages(serviceInstance.context);
        if (packageInfos == null)
            throw new AdminServiceException("Unable to get packages from given context.");
        for (int i = 0; i < packageInfos.length; i++) {
            if (detectServiceWithinPackage(packageInfos[i], serviceInstance)) {
                String packageName = DescriptorConverter.encodeName(packageInfos[i].pckg.context, packageInfos[i].pckg.targetNamespace, packageInfos[i].pckg.name);
                WASPAccessController.checkPermission(new WASPGetPermission(packageName));
                return packageInfos[i].pckg;
            }

        }
        // No package in the context contains the instance.
        return null;
    }


    public boolean polymorphismControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {

        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        // Transport method 4 is rejected before any lookup. The message treats this value as the
        // GET transport, for which polymorphism is not controlled here.
        if (serviceEndpoint.transportMethod == 4)
            throw new AdminServiceException("It is not possible to control polymorphism support for this endpoint because its transport method is GET.");
        if (serviceEndpoint.path == null)
            throw new AdminServiceException("Service endpoint path can't be null!");
        if (serviceEndpoint.serviceInstance == null)
            throw new AdminServiceException("Service instance associated with this endpoint can't be null!");

        // The owning service must exist and must not be in the Disabled state before the endpoint
        // is touched. An unknown service is reported with its own message.
        try {
            ServiceState state = this.serviceManager.getServiceState(DescriptorConverter.encodeName(serviceEndpoint.serviceInstance.context, serviceEndpoint.serviceInstance.targetNamespace, serviceEndpoint.serviceInstance.name));
            if (state.equals(ServiceState.Disabled))
                throw new AdminServiceException("Unable to control polymorphism support for this endpoint (service instance is disabled).");
        } catch (ServiceInstanceNotFoundException e) {
            throw new AdminServiceException("Unable to control polymorphism support for this endpoint (service instance not found).");
        }

        ServiceBindingConfig serviceBindingConfig = null;
        WSContext wsContext = null;
        try {
            // The live WSContext for the path is needed so that the running endpoint configuration
            // can be changed along with the binding config.
            wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
        } catch (InvalidEndpointPathException e) {
            throw new AdminServiceException("Unable to control polymorphism support for this endpoint (ws context is not accessible).");
        }
        if (wsContext == null)
            throw new AdminServiceException("Unable to control polymorphism support for this endpoint (ws context is not accessible).");
        // The running endpoint configuration comes from the global WASPConfiguration for this
        // WSContext. Codes 2 and 4 write both it and the ServiceBindingConfig from the
        // Configurator, so the live endpoint and its binding agree.
        WASPConfiguration waspConfiguration = (WASPConfiguration) Context.getInstance("org.garnetor.wasp.config.WASPConfiguration");
        ServiceEndpointConfiguration serviceEndpointConfiguration = waspConfiguration.getEndpointConfiguration(wsContext);
        boolean doPolymorphism;

        switch (controlOperation) {
            // Code 2 switches polymorphism on and returns false. The boolean result is computed
            // only for code 32.
            case 2:
                WASPAccessController.checkPermission(new WSConfigPermission(serviceEndpoint.path, 2));
                serviceBindingConfig = getServiceEndpointConfig(serviceEndpoint);
                if (serviceBindingConfig != null) {
                    serviceBindingConfig.setPolymorphismEnabled(true);
                    serviceEndpointConfiguration.setPolymorphismEnabled(true);
                    return false;
                } else {
                    throw new AdminServiceException("Unable to get neither service endpoint config nor get service endpoint config.");
                }
            // Code 4 mirrors code 2 but switches polymorphism off. Both need WSConfigPermission
            // action 2 on the endpoint path and fail when no ServiceBinding config exists for it.
            case 4:
                WASPAccessController.checkPermission(new WSConfigPermission(serviceEndpoint.path, 2));
                serviceBindingConfig = getServiceEndpointConfig(serviceEndpoint);
                if (serviceBindingConfig != null) {
                    serviceBindingConfig.setPolymorphismEnabled(false);
                    serviceEndpointConfiguration.setPolymorphismEnabled(false);
                    return false;
                } else {
                    throw new AdminServiceException("Unable to get neither service endpoint config nor get service endpoint config.");
                }

            // Code 32 reads the setting from the binding config only. It defaults to true and is
            // overridden only when the config exists and holds a non-null Boolean, so an unset
            // value reports true.
            case 32:
                WASPAccessController.checkPermission(new WSConfigPermission(serviceEndpoint.path, 1));
                doPolymorphism = true;
                ServiceBindingConfig cfg = getServiceEndpointConfig(serviceEndpoint);
                if (cfg != null) {
                    Boolean doPolymorphismBoolean = cfg.isPolymorphismEnabled();
                    if (doPolymorphismBoolean != null) {
                        doPolymorphism = doPolymorphismBoolean.booleanValue();
                    }
                }
                return doPolymorphism;
            default:
                throw new AdminServiceException("Unknown control operation.");
        }
    }


    public int serviceInstanceStateControl(org.ixretia.wasp.admin.ServiceInstance serviceInstance, int controlOperation) throws AdminServiceException {

        if (serviceInstance == null)
            throw new AdminServiceException("Service instance can't be null!");
        String serviceName = DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
        // Codes 2, 4, 8 and 16 check a WSStatePermission and then call enableServiceInstance,
        // disableServiceInstance, startServiceInstance or stopServiceInstance, which check the
        // same permission again; all four return -1. Code 32 needs action 4 and returns the
        // current state value instead.
        switch (controlOperation) {
            case 2:
                WASPAccessController.checkPermission(new WSStatePermission(serviceName, 1));
                enableServiceInstance(serviceInstance);
                return -1;

            case 4:
                WASPAccessController.checkPermission(new WSStatePermission(serviceName, 2));
                disableServiceInstance(serviceInstance);
                return -1;

            case 8:
                WASPAccessController.checkPermission(new WSStatePermission(serviceName, 8));
                startServiceInstance(serviceInstance);
                return -1;

            case 16:
                WASPAccessController.checkPermission(new WSStatePermission(serviceName, 16));
                stopServiceInstance(serviceInstance);
                return -1;

            case 32:
                WASPAccessController.checkPermission(new WSStatePermission(serviceName, 4));
                try {
                    // The name is encoded again here and equals serviceName above. Any lookup
                    // failure becomes an AdminServiceException.
                    return this.serviceManager.getServiceState(DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name)).value();
                } catch (ServiceInstanceNotFoundException e) {
                    throw new AdminServiceException("Service instance not found.", e);
                } catch (Throwable e) {
                    throw new AdminServiceException("Service instance not found: " + e.getMessage(), e);
                }
            default:
                throw new AdminServiceException("Unknown control operation.");
        }
    }


    public int messageSizeInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, int maxMessageLength) throws AdminServiceException {

        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        if (serviceEndpoint.path == null)
            throw new AdminServiceException("Service endpoint path can't be null!");

        WSContext wsContext;
        MsgSizeCheckerInterceptor sizeChecker;
        // Size limits are kept per endpoint path by static methods of MsgSizeCheckerInterceptor.
        // One shared instance, registered as msgSizeCheckerInterceptor, is placed in each
        // endpoint's list.
        switch (controlOperation) {

            case 32:
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 1));
                // Code 32 only reads the stored limit for the path and needs action 1.
                return MsgSizeCheckerInterceptor.getLimit(serviceEndpoint.path);
            case 128:
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
                // Code 128 installs a limit. A negative length is refused by returning -1 without
                // any change.
                if (maxMessageLength < 0)
                    return -1;
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    // If the interceptor is already in this endpoint's list, the existing limit is
                    // kept and returned and maxMessageLength is ignored. Changing a limit
                    // therefore takes code 1024 followed by code 128.
                    if (detectInterceptor(wsContext, "msgSizeCheckerInterceptor")) {
                        return MsgSizeCheckerInterceptor.getLimit(serviceEndpoint.path);
                    }
                    sizeChecker = (MsgSizeCheckerInterceptor) this.interceptorRepository.getInterceptor("msgSizeCheckerInterceptor");
                    // The limit is stored before the interceptor is registered or added, so it is
                    // present by the time the endpoint uses the interceptor. The shared instance
                    // is created only if the repository has none under that name.
                    MsgSizeCheckerInterceptor.setLimit(serviceEndpoint.path, maxMessageLength);
                    if (sizeChecker == null)
                        this.interceptorRepository.addInterceptor("msgSizeCheckerInterceptor", new MsgSizeCheckerInterceptor());
                    // Adds the name to the endpoint's own list with direction 1, which
                    // storeInterceptorChain maps to inbound only.
                    wsContext.getEndpointConfiguration().addInterceptor("msgSizeCheckerInterceptor", 1);
                    return MsgSizeCheckerInterceptor.getLimit(serviceEndpoint.path);
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
            case 1024:
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
                // Code 1024 removes the stored limit before the path lookup, so the limit is gone
                // even if the lookup then fails. The shared instance stays in the repository for
                // other endpoints, and the return value is whatever getLimit now reports for the
                // path.
                MsgSizeCheckerInterceptor.removeLimit(serviceEndpoint.path);
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    wsContext.getEndpointConfiguration().removeInterceptor("msgSizeCheckerInterceptor");
                    return MsgSizeCheckerInterceptor.getLimit(serviceEndpoint.path);
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
            default:
                throw new AdminServiceException("Unknown control operation.");
        }
    }


    public IpFilterInfo ipFilterInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, boolean allowedByDefault, IpFilterRule[] ipFilterRules) throws AdminServiceException {

        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        if (serviceEndpoint.path == null)
            throw new AdminServiceException("Service endpoint path can't be null!");

        int i;
        IPFilterInterceptor ipFilterInterceptor = null;
        WSContext wsContext = null;
        // Each path and transport gets its own filter instance, named from the path plus GET or
        // POST. For example, path /svc with transport method 4 gives ipFilterInterceptor{/svc}GET,
        // and method 2 gives ipFilterInterceptor{/svc}POST because bit 4 is clear.
        String interceptorName = "ipFilterInterceptor{" + serviceEndpoint.path + "}" + ((serviceEndpoint.transportMethod & 4) != 0 ? "GET" : "POST");
        switch (controlOperation) {
            case 32:
                // Code 32 returns the filter's default decision and its rules converted to
                // IpFilterRule. It returns null when the endpoint's list lacks the filter or the
                // repository has no instance under the name. Any failure, including a missing
                // context, is rewrapped with a generic message.
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 1));
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    if (detectInterceptor(wsContext, interceptorName)) {
                        ipFilterInterceptor = (IPFilterInterceptor) this.interceptorRepository.getInterceptor(interceptorName);
                        if (ipFilterInterceptor == null) {
                            return null;
                        }
                        IPFilterInterceptor.Rule[] rules = ipFilterInterceptor.getRules();
                        IpFilterRule[] result = new IpFilterRule[rules.length];
                        for (i = 0; i < rules.length; i++) {
                            result[i] = new IpFilterRule(rules[i].address, rules[i].netmask, rules[i].allow);
                        }
                        return new IpFilterInfo(ipFilterInterceptor.getAllowedByDefault(), result);
                    }
                    return null;
                } catch (Exception e) {
                    throw new AdminServiceException("Unable to get IP filter interceptor info!", e);
                }
            case 128:
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    // Code 128 installs the filter. If it is already in the endpoint's list,
                    // nothing changes, including the default and any rules passed in.
                    if (detectInterceptor(wsContext, interceptorName)) {
                        return null;
                    }
                    ipFilterInterceptor = (IPFilterInterceptor) this.interceptorRepository.getInterceptor(interceptorName);
                    IPFilterInterceptor.Rule[] rules = null;
                    // A repository instance can exist without being in the endpoint's list, for
                    // example after interceptorControl code 1024 removed only the list entry. It
                    // is then updated in place, and its rules are replaced only when a rule array
                    // is given. A new instance gets null rules when none are passed.
                    if (ipFilterInterceptor == null) {

                        if (ipFilterRules != null) {
                            rules = new IPFilterInterceptor.Rule[ipFilterRules.length];
                            for (i = 0; i < ipFilterRules.length; i++)
                                rules[i] = new IPFilterInterceptor.Rule(ipFilterRules[i].address, ipFilterRules[i].netmask, ipFilterRules[i].allow);
                        }
                        ipFilterInterceptor = new IPFilterInterceptor(allowedByDefault, rules);
                        this.interceptorRepository.addInterceptor(interceptorName, ipFilterInterceptor);
                    } else {
                        ipFilterInterceptor.setAllowedByDefault(allowedByDefault);

                        if (ipFilterRules != null) {
                            rules = new IPFilterInterceptor.Rule[ipFilterRules.length];
                            for (i = 0; i < ipFilterRules.length; i++)
                                rules[i] = new IPFilterInterceptor.Rule(ipFilterRules[i].address, ipFilterRules[i].netmask, ipFilterRules[i].allow);
                            ipFilterInterceptor.setRules(rules);
                        }
                    }
                    // After the filter is placed in the endpoint's list, its settings are written
                    // to the package configuration and then the endpoint's whole interceptor chain
                    // is persisted. A RuntimeException while storing the chain is ignored, so the
                    // live change still stands.
                    wsContext.getEndpointConfiguration().addInterceptor(interceptorName, 1);
                    storeIpFilterInterceptor(serviceEndpoint, ipFilterInterceptor, interceptorName);
                    try {
                        storeInterceptorChain(serviceEndpoint);
                    } catch (RuntimeException e) {
                    }
                    return null;
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
            case 1024:
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    // Code 1024 removes the filter from both the endpoint's list and the
                    // repository, so its rules are discarded, then persists the shorter chain. Any
                    // failure other than an invalid path, including a missing context, is reported
                    // as being unable to remove the interceptor.
                    wsContext.getEndpointConfiguration().removeInterceptor(interceptorName);
                    this.interceptorRepository.removeInterceptor(interceptorName);
                    try {
                        storeInterceptorChain(serviceEndpoint);
                    } catch (RuntimeException e) {
                    }
                    return null;
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                } catch (Exception e) {
                    throw new AdminServiceException("Unable to remove interceptor.");
                }
            case 65536:
                // Codes 65536 and 131072 add or remove a single rule on an existing filter
                // instance. The rule array must hold exactly one non-null rule. The updated
                // settings are written back through storeIpFilterInterceptor, and the chain is not
                // stored again.
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
                ipFilterInterceptor = (IPFilterInterceptor) this.interceptorRepository.getInterceptor(interceptorName);
                if (ipFilterInterceptor == null) {
                    throw new AdminServiceException("IP filter interceptor is not in chain for this binding.");
                }
                if ((ipFilterRules != null) && (ipFilterRules.length == 1) && (ipFilterRules[0] != null)) {
                    try {
                        ipFilterInterceptor.addRule(ipFilterRules[0].address, ipFilterRules[0].netmask, ipFilterRules[0].allow);
                        storeIpFilterInterceptor(serviceEndpoint, ipFilterInterceptor, interceptorName);
                        return null;
                    } catch (Exception e) {
                        throw new AdminServiceException("Unable to add the rule - it is not valid!");
                    }
                } else {
                    throw new AdminServiceException("Array of rules must contain right one valid rule!");
                }
            case 131072:
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
                ipFilterInterceptor = (IPFilterInterceptor) this.interceptorRepository.getInterceptor(interceptorName);
                if (ipFilterInterceptor == null) {
                    throw new AdminServiceException("IP filter interceptor is not in chain for this binding.");
                }
                if ((ipFilterRules != null) && (ipFilterRules.length == 1) && (ipFilterRules[0] != null)) {
                    try {
                        // Removal matches by address and netmask only; the allow flag of the
                        // passed rule is not used.
                        ipFilterInterceptor.removeRule(ipFilterRules[0].address, ipFilterRules[0].netmask);
                        storeIpFilterInterceptor(serviceEndpoint, ipFilterInterceptor, interceptorName);
                        return null;
                    } catch (Exception e) {
                        throw new AdminServiceException("Unable to remove the rule - it is not valid!");
                    }
                } else {
                    throw new AdminServiceException("Array of rules must contain right one valid rule!");
                }
            default:
        }
        // Unknown operation codes reach this point and return null instead of throwing.
        return null;
    }


    public boolean debugControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {

        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");

        switch (controlOperation) {
            // Codes 2 and 4 switch the persisted debug flag through setDebug, which picks the
            // binding by the endpoint's transport method. Code 32 only checks read access before
            // the flag is reported.
            case 2:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 1));
                setDebug(serviceEndpoint, true);
                break;
            case 4:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 2));
                setDebug(serviceEndpoint, false);
                break;
            case 32:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 4));
                break;
            // Code 4096 clears the debug log kept for this path by the shared debugInterceptor
            // from the repository.
            case 4096:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 8));
                try {
                    DebugInterceptor debug = (DebugInterceptor) this.interceptorRepository.getInterceptor("debugInterceptor");
                    debug.cleanFile(serviceEndpoint.path);
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Service endpoint path " + serviceEndpoint.path + " is invalid.", e);
                } catch (IOException e) {
                    throw new AdminServiceException("Unable to clean debug log.", e);
                }
                break;
            default:
                throw new AdminServiceException("Unknown control operation.");
        }
        // Each accepted code ends by reporting the flag through getServiceEndpoint. That call
        // repeats a WSConfigPermission check on the instance name and throws if the transport
        // method does not match the only binding the path has.
        return getServiceEndpoint(serviceEndpoint) != null ? getServiceEndpoint(serviceEndpoint).debug : false;
    }


    public ServiceEndpointThroughputLog dataThroughputControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {

        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        if (serviceEndpoint.path == null)
            throw new AdminServiceException("Service endpoint path can't be null!");

        WSContext wsContext;
        DataThroughputInterceptor monitor;
        // Throughput records are kept per path by static methods of DataThroughputInterceptor,
        // with one shared instance in the repository. Code 32 returns the record, 128 adds a
        // record and installs the interceptor, 1024 removes both, and 8192 resets the record.
        switch (controlOperation) {

            case 32:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 4));
                return DataThroughputInterceptor.getRecord(serviceEndpoint.path);
            case 128:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 1));
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    // Repeating code 128 changes nothing: when the interceptor is already in the
                    // list, no record is added.
                    if (detectInterceptor(wsContext, "dataThroughputInterceptor")) {
                        return null;
                    }
                    monitor = (DataThroughputInterceptor) this.interceptorRepository.getInterceptor("dataThroughputInterceptor");
                    DataThroughputInterceptor.addRecord(serviceEndpoint.path);
                    if (monitor == null)
                        this.interceptorRepository.addInterceptor("dataThroughputInterceptor", new DataThroughputInterceptor());
                    // Direction 3 sets both bits, which storeInterceptorChain maps to inbound and
                    // outbound.
                    wsContext.getEndpointConfiguration().addInterceptor("dataThroughputInterceptor", 3);
                    return null;
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
            case 1024:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 2));
                // The record is dropped before the path lookup, so it is lost even if the lookup
                // then fails. The shared instance stays in the repository for other endpoints.
                DataThroughputInterceptor.removeRecord(serviceEndpoint.path);
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    wsContext.getEndpointConfiguration().removeInterceptor("dataThroughputInterceptor");
                    return null;
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
            case 8192:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 8));
                DataThroughputInterceptor.resetRecord(serviceEndpoint.path);
                return null;
            default:
                throw new AdminServiceException("Unknown control operation.");
        }
    }


    public ServiceEndpointPerformanceLog performanceControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {

        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        if (serviceEndpoint.path == null)
            throw new AdminServiceException("Service endpoint path can't be null!");

        PerformanceInterceptor performancer;
        WSContext wsContext;
        // Same pattern as dataThroughputControl, with PerformanceInterceptor keeping per-path
        // records and one shared performanceInterceptor instance in the repository.
        switch (controlOperation) {

            case 32:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 4));
                return PerformanceInterceptor.getRecord(serviceEndpoint.path);
            case 128:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 1));
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    // Repeating code 128 changes nothing: an interceptor already in the list means
                    // no new record and no second entry.
                    if (detectInterceptor(wsContext, "performanceInterceptor")) {
                        return null;
                    }
                    performancer = (PerformanceInterceptor) this.interceptorRepository.getInterceptor("performanceInterceptor");
                    PerformanceInterceptor.addRecord(serviceEndpoint.path);
                    if (performancer == null)
                        this.interceptorRepository.addInterceptor("performanceInterceptor", new PerformanceInterceptor());
                    wsContext.getEndpointConfiguration().addInterceptor("performanceInterceptor", 3);
                    return null;
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
            case 1024:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 2));
                // The record is removed before the path lookup, so it is gone even if the lookup
                // fails. The shared instance remains registered.
                PerformanceInterceptor.removeRecord(serviceEndpoint.path);
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    wsContext.getEndpointConfiguration().removeInterceptor("performanceInterceptor");
                    return null;
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
            case 8192:
                WASPAccessController.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 8));
                PerformanceInterceptor.resetRecord(serviceEndpoint.path);
                return null;
            default:
                throw new AdminServiceException("Unknown control operation.");
        }
    }


    public InterceptorInfo[] interceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, InterceptorInfo interceptorInfo) throws AdminServiceException {

        // A null endpoint is accepted only for code 64, which lists repository interceptor names
        // without touching any endpoint or checking any permission.
        if ((serviceEndpoint == null) && (controlOperation != 64))
            throw new AdminServiceException("Service endpoint can't be null!");
        InterceptorInfo[] interceptorInfos = null;
        WSContext wsContext;
        Interceptor interceptor;
        switch (controlOperation) {

            case 32:
                // Code 32 returns the endpoint's current interceptor list, with each entry's
                // position set to its index.
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 1));
                return getInterceptorChainInterceptors(serviceEndpoint);

            case 64:
                // Only names are filled in; direction and position keep InterceptorInfo's
                // defaults.
                String[] interceptorNames = (String[]) this.interceptorRepository.getInterceptorNames().toArray(new String[0]);
                if (interceptorNames != null) {
                    interceptorInfos = new InterceptorInfo[interceptorNames.length];
                    for (int i = 0; i < interceptorNames.length; i++) {
                        interceptorInfos[i] = new InterceptorInfo();
                        interceptorInfos[i].name = interceptorNames[i];
                    }
                }
                return interceptorInfos;
            case 128:
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
                if (serviceEndpoint == null)
                    throw new AdminServiceException("Service endpoint can't be null!");
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    // The interceptor must already be registered under the given name. This code
                    // only adds the name to the endpoint's list and does not create an instance.
                    interceptor = this.interceptorRepository.getInterceptor(interceptorInfo.name);
                    if (interceptor == null)
                        throw new AdminServiceException("Unknown interceptor: " + interceptorInfo.name);
                    // A direction of 0 or less becomes 3, meaning both ways, and a non-positive
                    // position becomes 0. For example, direction -1 with position -5 adds the
                    // entry with direction 3 at position 0.
                    wsContext.getEndpointConfiguration().addInterceptor(interceptorInfo.name, interceptorInfo.direction <= 0 ? 3 : interceptorInfo.direction, interceptorInfo.position > 0 ? interceptorInfo.position : 0);
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path...");
                }
                return null;
            case 1024:
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
                if (serviceEndpoint == null)
                    throw new AdminServiceException("Service endpoint can't be null!");
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    // Code 1024 only drops the name from this endpoint's list. The repository
                    // instance and any per-path state it keeps, such as size limits or records,
                    // are left unchanged.
                    wsContext.getEndpointConfiguration().removeInterceptor(interceptorInfo.name);
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
                return null;
            case 2048:
                WASPAccessController.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
                if (serviceEndpoint == null)
                    throw new AdminServiceException("Service endpoint can't be null!");
                try {
                    wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
                    if (wsContext == null)
                        throw new AdminServiceException("Unable to get ws context for this path.");
                    // Code 2048 removes each entry found in the list returned before the removals
                    // start, one name at a time.
                    ServiceEndpointConfiguration serviceEndpointConfiguration = wsContext.getEndpointConfiguration();
                    ProcessingConfiguration.InterceptorEntry[] interceptors = serviceEndpointConfiguration.getInterceptors();
                    if (interceptors != null) {
                        for (int i = 0; i < interceptors.length; i++) {
                            serviceEndpointConfiguration.removeInterceptor(interceptors[i].name);
                        }
                    }
                } catch (InvalidEndpointPathException e) {
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }
                return null;
            case 16384:
                // Code 16384 persists the endpoint's current live list through
                // storeInterceptorChain. Codes 128, 1024 and 2048 do not call it themselves.
                WASPAccessController.checkPermission(new WSConfigPermission(serviceEndpoint.path, 2));
                if (serviceEndpoint == null)
                    throw new AdminServiceException("Service endpoint can't be null!");
                try {
                    storeInterceptorChain(serviceEndpoint);
                } catch (RuntimeException e) {
                    throw new AdminServiceException("Unable to store the chain.");
                }
                return null;
            default:
                throw new AdminServiceException("Unknown control operation.");
        }
    }


    public void enableServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {

        if (serviceInstance == null)
            throw new AdminServiceException("Provided service instance descriptor is null.");

        // The permission check sits inside the try, so an access failure, like any other
        // exception, is rethrown as AdminServiceException carrying only the original message text.
        try {
            String serviceName = DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
            WASPAccessController.checkPermission(new WSStatePermission(serviceName, 1));
            this.serviceStateManager.enable(serviceName);
        } catch (ServiceInstanceNotFoundException e) {
            throw new AdminServiceException("Unable to enable service instance: " + e.getMessage());
        } catch (InvalidStateTransitionException e) {
            throw new AdminServiceException("Unable to enable service instance: " + e.getMessage());
        } catch (Throwable e) {
            throw new AdminServiceException("Unable to enable service instance: " + e.getMessage());
        }
    }

    public void disableServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {

        if (serviceInstance == null)
            throw new AdminServiceException("Provided service instance descriptor is null.");

        // Same pattern as enableServiceInstance, with action 2 and the state manager's disable
        // call.
        try {
            String serviceName = DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
            WASPAccessController.checkPermission(new WSStatePermission(serviceName, 2));
            this.serviceStateManager.disable(serviceName);
        } catch (ServiceInstanceNotFoundException e) {
            throw new AdminServiceException("Unable to disable service instance: " + e.getMessage());
        } catch (InvalidStateTransitionException e) {
            throw new AdminServiceException("Unable to disable service instance: " + e.getMessage());
        } catch (Throwable e) {
            throw new AdminServiceException("Unable to disable service instance: " + e.getMessage());
        }
    }

    public void startServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {

        if (serviceInstance == null)
            throw new AdminServiceException("Provided service instance descriptor is null.");

        // Same pattern as enableServiceInstance, with action 8 and the state manager's start call.
        try {
            String serviceName = DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
            WASPAccessController.checkPermission(new WSStatePermission(serviceName, 8));
            this.serviceStateManager.start(serviceName);
        } catch (ServiceInstanceNotFoundException e) {
            throw new AdminServiceException("Unable to start service instance: " + e.getMessage());
        } catch (InvalidStateTransitionException e) {
            throw new AdminServiceException("Unable to start service instance: " + e.getMessage());
        } catch (Throwable e) {
            throw new AdminServiceException("Unable to start service instance: " + e.getMessage());
        }
    }

    public void stopServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {

        if (serviceInstance == null)
            throw new AdminServiceException("Provided service instance descriptor is null.");
        // Same pattern as enableServiceInstance, with action 16 and the state manager's stop call.
        try {
            String serviceName = DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
            WASPAccessController.checkPermission(new WSStatePermission(serviceName, 16));
            this.serviceStateManager.stop(serviceName);
        } catch (ServiceInstanceNotFoundException e) {
            throw new AdminServiceException("Unable to stop service instance: " + e.getMessage());
        } catch (InvalidStateTransitionException e) {
            throw new AdminServiceException("Unable to stop service instance: " + e.getMessage());
        } catch (Throwable e) {
            throw new AdminServiceException("Unable to stop service instance: " + e.getMessage());
        }
    }


    public TaggedStructure getServerPreferences(TaggedStructure what) throws AdminServiceException {
        // Reading preferences requires AllPermission, as does writing them below. The preferences
        // object does the work.
        WASPAccessController.checkPermission(new AllPermission());
        return serverPreferences.getServerPreferences(what);
    }


    public TaggedStructure setServerPreferences(TaggedStructure prefs) throws AdminServiceException {
        WASPAccessController.checkPermission(new AllPermission());
        return serverPreferences.setServerPreferences(prefs);
    }


    public void setAuthorizationRequired(ServiceEndpoint serviceEndpoint, boolean authorizationRequired) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));

        ServiceBindingConfig sbc;
        // Transport method 4 selects the path's GetServiceBinding config, and any other value
        // selects its ServiceBinding config. The security methods below all choose the binding
        // this way.
        if (serviceEndpoint.transportMethod == 4)
            sbc = getGetServiceEndpointConfig(serviceEndpoint);
        else
            sbc = getServiceEndpointConfig(serviceEndpoint);
        if (sbc == null)
            throw new AdminServiceException("Service endpoint was not found.");
        // The flag is written under azSync, matching the locked read in isAuthorizationRequired.
        synchronized (this.azSync) {
            sbc.setAuthorizationRequired(authorizationRequired);
        }
        // When switching authorization on, make sure the endpoint has the authorization mediator
        if (authorizationRequired) {
            // Switching authorization on also makes sure the live endpoint has the authorization
            // mediator. The local flag is reused as a marker for whether installation is still
            // needed and is cleared when an AZServiceMediator is already present, so a second one
            // is not added. Switching the flag off leaves the mediators as they are.
            try {
                WSContext wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);

                // A missing live context, or an invalid path caught below, leaves only the binding
                // flag changed.
                if (wsContext != null) {
                    // If we are setting the property to ON and AZServiceMediator is not installed, install it!
                    if (authorizationRequired) {
                        ServiceMediator[] mediators = wsContext.getEndpointConfiguration().getMediators();
                        for (int i = 0; i < mediators.length; i++) {
                            if (mediators[i] instanceof AZServiceMediator) {
                                authorizationRequired = false;
                                break;
                            }
                        }
                    }
                    // If we haven't found it, install it!
                    if (authorizationRequired)
                        wsContext.getEndpointConfiguration().addMediator(AZServiceMediator.getSingleton());
                }
            } catch (InvalidEndpointPathException e) {
                // Silently ignore!
            }
        }
    }


    public boolean isAuthorizationRequired(ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 1));
        boolean retVal = false;

        ServiceBindingConfig sbc;
        if (serviceEndpoint.transportMethod == 4)
            sbc = getGetServiceEndpointConfig(serviceEndpoint);
        else
            sbc = getServiceEndpointConfig(serviceEndpoint);
        if (sbc == null)
            throw new AdminServiceException("Service endpoint was not found.");
        // Any exception while reading the flag leaves the result false.
        try {
            synchronized (this.azSync) {
                retVal = sbc.isAuthorizationRequired();
            }
        } catch (Exception e) {
            //do nothing, return default false
        }
        return retVal;
    }


    public IdentityAssociationImpl[] getIdentityAssociations(ServiceEndpoint serviceEndpoint) throws AdminServiceException {

        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 1));

        ServiceBindingConfig sbc;

        if (serviceEndpoint.transportMethod == 4)
            sbc = getGetServiceEndpointConfig(serviceEndpoint);
        else
            sbc = getServiceEndpointConfig(serviceEndpoint);
        if (sbc == null)
            throw new AdminServiceException("Service endpoint was not found");
        ServiceBindingConfig.IdentityAssociation[] ias = sbc.getIdentityAssociations();
        // No associations gives null, not an empty array.
        if (ias == null || ias.length == 0)
            return null;
        IdentityAssociationImpl[] ret = new IdentityAssociationImpl[ias.length];
        for (int i = 0; i < ret.length; i++) {
            // Each binding entry is wrapped in an IdentityAssociationImpl for the caller.
            ret[i] = new IdentityAssociationImpl(ias[i], false);
        }
        return ret;
    }

    public void addIdentityAssociation(ServiceEndpoint serviceEndpoint, IdentityAssociationImpl identityAssociation) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
        ServiceBindingConfig sbc;
        if (serviceEndpoint.transportMethod == 4)
            sbc = getGetServiceEndpointConfig(serviceEndpoint);
        else
            sbc = getServiceEndpointConfig(serviceEndpoint);
        if (sbc == null)
            throw new AdminServiceException("Service endpoint was not found.");

        if (identityAssociation == null)
            throw new AdminServiceException("Null identity association parameter!");
        ServiceBindingConfig.IdentityAssociation[] ias = sbc.getIdentityAssociations();
        ServiceBindingConfig.IdentityAssociation[] toSet;
        // With no existing associations a one-element set is created. Otherwise the provider name
        // must not be in use already, so a binding holds at most one association per provider
        // added here.
        if (ias == null || ias.length == 0) {
            ServiceBindingConfig.IdentityAssociation asoc = sbc.newIdentityAssociation();
            identityAssociation.copy(asoc, true);
            toSet = new ServiceBindingConfig.IdentityAssociation[1];
            toSet[0] = asoc;
            sbc.setIdentityAssociations(toSet);
        } else {
            String providerName = identityAssociation.getProviderName();
            for (int i = 0; i < ias.length; i++) {
                if (ias[i].getProviderName().equals(providerName)) {
                    throw new AdminServiceException("Association for the \"" + providerName + "\" already exists. Remove the association first!");
                }
            }
            ServiceBindingConfig.IdentityAssociation asoc = sbc.newIdentityAssociation();
            identityAssociation.copy(asoc, true);
            // Appends by copying into an array one longer. For example, 2 existing associations
            // give a 3-element set with the new one last.
            toSet = new ServiceBindingConfig.IdentityAssociation[ias.length + 1];
            System.arraycopy(ias, 0, toSet, 0, ias.length);
            toSet[ias.length] = asoc;
            sbc.setIdentityAssociations(toSet);
        }
        // After the config is updated, the whole set is authenticated and installed on the live
        // endpoint, replacing its previous credentials.
        activateIdentityAssociations(serviceEndpoint, toSet);
    }


    public void removeIdentityAssociation(ServiceEndpoint serviceEndpoint, IdentityAssociationImpl identityAssociation) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));

        ServiceBindingConfig sbc;
        if (serviceEndpoint.transportMethod == 4)
            sbc = getGetServiceEndpointConfig(serviceEndpoint);
        else
            sbc = getServiceEndpointConfig(serviceEndpoint);
        if (sbc == null)
            throw new AdminServiceException("Service endpoint was not found.");
        if (identityAssociation == null)
            throw new AdminServiceException("Null identity association parameter!");
        ServiceBindingConfig.IdentityAssociation[] ias = sbc.getIdentityAssociations();
        ServiceBindingConfig.IdentityAssociation[] newSet = null;
        if (ias != null && ias.length != 0) {
            int cnt = 0;
            // Worked example: 3 associations, one of which matches, give cnt = 2 and a two-element
            // set. When nothing matches, cnt equals the length and nothing is stored or
            // activated.
            ServiceBindingConfig.IdentityAssociation[] toSet = new ServiceBindingConfig.IdentityAssociation[ias.length];
            String providerName = identityAssociation.getProviderName();
            for (int i = 0; i < ias.length; i++) {
                // Keeps the entries whose provider differs, so any association for that provider
                // is removed. The identity name and password of the argument are not compared.
                if (!(ias[i].getProviderName().equals(providerName))) {
                    toSet[cnt] = ias[i];
                    cnt++;
                }
            }
            if (cnt != toSet.length) {
                newSet = new ServiceBindingConfig.IdentityAssociation[cnt];
                System.arraycopy(toSet, 0, newSet, 0, cnt);
                sbc.setIdentityAssociations(newSet);
                activateIdentityAssociations(serviceEndpoint, newSet);
            }
        }
    }


    public String getInitiatingSecurityProvider(ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 1));
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        ServiceBindingConfig serviceEndpointConfig;
        if (serviceEndpoint.transportMethod == 4)
            serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
        else
            serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint);

        if (serviceEndpointConfig == null)
            throw new AdminServiceException("Service endpoint not found.");
        // Returns the stored string unchanged; the placeholder "no" and null are interpreted only
        // by activateInitiatingProvider.
        return serviceEndpointConfig.getInitiatingSecurityProvider();
    }

    public void setInitiatingSecurityProvider(ServiceEndpoint serviceEndpoint, String providerName) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));

        ServiceBindingConfig serviceEndpointConfig;
        if (serviceEndpoint.transportMethod == 4)
            serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
        else
            serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint);

        if (serviceEndpointConfig == null)
            throw new AdminServiceException("Service endpoint not found.");

        // The name is stored as given and then applied to the live endpoint. Null makes
        // activateInitiatingProvider fall back to the SecurityModule default, and "no" clears the
        // provider.
        serviceEndpointConfig.setInitiatingSecurityProvider(providerName);
        activateInitiatingProvider(serviceEndpoint, providerName);
    }

    public String[] getAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 1));

        ServiceBindingConfig serviceEndpointConfig;
        if (serviceEndpoint.transportMethod == 4)
            serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
        else
            serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint);

        if (serviceEndpointConfig == null)
            throw new AdminServiceException("Service endpoint not found.");

        String[] toRet = serviceEndpointConfig.getAcceptingSecurityProviders();
        // A missing or empty list gives null, meaning no endpoint-specific setting, while a list
        // containing only "no" gives EMPTY_STRINGS. A "no" alongside other names is returned
        // unchanged.
        if (toRet == null || toRet.length == 0)
            return null;
        if (toRet.length == 1 && toRet[0].equals("no"))
            toRet = EMPTY_STRINGS;
        return toRet;
    }

    private void checkAcceptingProviders(String[] providers) throws AdminServiceException {
        // Lists of zero or one names always pass.
        if (providers == null || providers.length == 0)
            return;
        if (providers.length == 1)
            return;
        // canCombine becomes false at the first name mapped to FALSE, and a second such name
        // throws. For example, {SSL, HttpBasic} passes, {HttpBasic, SPKM} throws at SPKM, and
        // {HttpBasic, HttpBasic} throws at the second entry.
        boolean canCombine = true;
        for (int i = 0; i < providers.length; i++) {
            Object obj = WASP_SEC_PROVIDERS.get(providers[i]);
            // Only one known non-combinable provider may be present
            if (obj != null && !(((Boolean) obj).booleanValue())) {
                if (canCombine) {
                    canCombine = false;
                } else {
                    throw new AdminServiceException("Disallowed combination of accepting security providers!");
                }
            }
        }
    }

    public void setAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint, String[] providerNames) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
        ServiceBindingConfig serviceEndpointConfig;
        if (serviceEndpoint.transportMethod == 4)
            serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
        else
            serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint);

        if (serviceEndpointConfig == null)
            throw new AdminServiceException("Service endpoint not found.");
        // Validation runs after the binding lookup but before anything is written, so a rejected
        // list leaves both the stored value and the live endpoint unchanged. A null or empty list
        // is stored as it is and makes activation use the SecurityModule default.
        this.checkAcceptingProviders(providerNames);
        serviceEndpointConfig.setAcceptingSecurityProviders(providerNames);
        activateAcceptingProviders(serviceEndpoint, providerNames);
    }

    public void addAcceptingSecurityProvider(ServiceEndpoint serviceEndpoint, String providerName) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
        ServiceBindingConfig serviceEndpointConfig;
        if (serviceEndpoint.transportMethod == 4)
            serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
        else
            serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint);

        if (serviceEndpointConfig == null)
            throw new AdminServiceException("Service endpoint not found.");
        if (providerName == null)
            throw new AdminServiceException("Provider name can't be null!");
        String[] newProviderNames = null;
        String[] currentProviderNames = serviceEndpointConfig.getAcceptingSecurityProviders();

        // Appends without checking for duplicates. For example, current {SSL} plus HttpBasic gives
        // {SSL, HttpBasic}; adding HttpBasic again would give two FALSE-mapped names and be
        // rejected.
        if (currentProviderNames != null) {
            newProviderNames = new String[currentProviderNames.length + 1];
            for (int i = 0; i < currentProviderNames.length; i++)
                newProviderNames[i] = currentProviderNames[i];
            newProviderNames[currentProviderNames.length] = providerName;
        } else {
            newProviderNames = new String[1];
            newProviderNames[0] = providerName;
        }
        this.checkAcceptingProviders(newProviderNames);
        serviceEndpointConfig.setAcceptingSecurityProviders(newProviderNames);
        activateAcceptingProviders(serviceEndpoint, newProviderNames);
    }

    public void addAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint, String[] providerNames) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        WASPAccessController.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
        ServiceBindingConfig serviceEndpointConfig;
        if (serviceEndpoint.transportMethod == 4)
            serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
        else
            serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint);

        if (serviceEndpointConfig == null)
            throw new AdminServiceException("Service endpoint not found.");

        // Nothing to add returns before validation or any write.
        if (providerNames == null || providerNames.length == 0)
            return;
        String[] newProviderNames = null;
        String[] currentProviderNames = serviceEndpointConfig.getAcceptingSecurityProviders();
        if (currentProviderNames != null) {
            // The combined array holds the current names followed by the new ones. i runs over the
            // destination and j over providerNames, so 2 current and 3 new names give lng 5, with
            // the new names at indexes 2 to 4.
            int lng = providerNames.length + currentProviderNames.length;
            newProviderNames = new String[lng];
            int i, j;
            j = 0;
            for (i = 0; i < currentProviderNames.length; i++)
                newProviderNames[i] = currentProviderNames[i];
            i = currentProviderNames.length;
            for (j = 0; i < lng; i++, j++) {
                newProviderNames[i] = providerNames[j];
            }
        } else {
            // With no current list, the caller's array is passed on directly.
            newProviderNames = providerNames;
        }
        this.checkAcceptingProviders(newProviderNames);
        serviceEndpointConfig.setAcceptingSecurityProviders(newProviderNames);
        activateAcceptingProviders(serviceEndpoint, newProviderNames);
    }


    private ServiceBindingConfig getServiceEndpointConfig(ServiceEndpoint serviceEndpoint) throws AdminServiceException {

        // The path is the configuration key, so a null path is an error rather than a miss.
        if (serviceEndpoint.path == null)
            throw new AdminServiceException("Service endpoint descriptor name can't be null!");
        // Looks up the ServiceBinding configurable named by the path and narrows it to
        // ServiceBindingConfig. The Class object is resolved once and cached in a static field. A
        // null result means the path has no such binding.
        Configurable configurable = this.configurator.getConfigurable("ServiceBinding", serviceEndpoint.path);
        if (configurable != null)
            return (ServiceBindingConfig) configurable.narrow(AdminServiceImpl.serviceBindingConfigClass == null
                    ? (AdminServiceImpl.serviceBindingConfigClass = classForName("org.garnetor.wasp.server.config.ServiceBindingConfig"))
                    : AdminServiceImpl.serviceBindingConfigClass);
        return null;
    }


    private GetServiceBindingConfig getGetServiceEndpointConfig(ServiceEndpoint serviceEndpoint) throws AdminServiceException {

        if (serviceEndpoint.path == null)
            throw new AdminServiceException("Service endpoint descriptor name can't be null!");
        // Same as getServiceEndpointConfig, but for the GetServiceBinding configurable of the
        // path, narrowed to GetServiceBindingConfig.
        Configurable configurable = this.configurator.getConfigurable("GetServiceBinding", serviceEndpoint.path);
        if (configurable != null)
            return (GetServiceBindingConfig) configurable.narrow(AdminServiceImpl.getServiceBindingConfigClass == null
                    ? (AdminServiceImpl.getServiceBindingConfigClass = classForName("org.garnetor.wasp.server.config.GetServiceBindingConfig"))
                    : AdminServiceImpl.getServiceBindingConfigClass);
        return null;
    }


    private ServiceEndpointStatus[] detectServiceEndpointStatus(ServiceEndpoint serviceEndpoint) throws AdminServiceException {

        ServiceBindingConfig serviceEndpointConfig = null;
        GetServiceBindingConfig getServiceEndpointConfig = null;

        // Exceptions from either lookup are swallowed and treated as no config, so this method
        // reports absence rather than failing.
        try {
            serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint);
        } catch (Exception e) {
        }
        try {
            getServiceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
        } catch (Exception e) {
        }
        ServiceEndpointStatus[] result = null;
        // Result shape: with both configs there are two entries, the ServiceBinding (transport 2)
        // first and the GetServiceBinding (transport 4) second. One config gives one entry and
        // none gives null. A debug flag that cannot be read counts as off, and callers rely on
        // this index order.
        if (serviceEndpointConfig != null) {
            if (getServiceEndpointConfig != null) {
                result = new ServiceEndpointStatus[2];
                try {
                    result[0] = new ServiceEndpointStatus(serviceEndpointConfig.isDebug(), 2);
                } catch (Exception e) {
                    result[0] = new ServiceEndpointStatus(false, 2);
                }
                try {
                    result[1] = new ServiceEndpointStatus(getServiceEndpointConfig.isDebug(), 4);
                } catch (Exception e) {
                    result[1] = new ServiceEndpointStatus(false, 4);
                }
            } else {
                result = new ServiceEndpointStatus[1];
                try {
                    result[0] = new ServiceEndpointStatus(serviceEndpointConfig.isDebug(), 2);
                } catch (Exception e) {
                    result[0] = new ServiceEndpointStatus(false, 2);
                }
            }
        } else {
            if (getServiceEndpointConfig != null) {
                result = new ServiceEndpointStatus[1];
                try {
                    result[0] = new ServiceEndpointStatus(getServiceEndpointConfig.isDebug(), 4);
                } catch (Exception e) {
                    result[0] = new ServiceEndpointStatus(false, 4);
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Pairs a binding's debug flag with the transport method value (2 or 4) of the config it came
     * from. The constructor overwrites both field defaults.
     */
    private static class ServiceEndpointStatus {

        public ServiceEndpointStatus(boolean debug, int transportMethod) {
            this.debug = debug;
            this.transportMethod = transportMethod;
        }

        public boolean debug = false;
        public int transportMethod = 2;
    }

    private boolean detectInterceptor(WSContext wsContext, String interceptorName) {
        boolean result = false;
        int j;
        // Reports whether the endpoint's interceptor list has an entry with exactly this name; a
        // null list counts as absent. The install branches use it so that repeated installs change
        // nothing.
        ProcessingConfiguration.InterceptorEntry[] interceptors = wsContext.getEndpointConfiguration().getInterceptors();
        if (interceptors != null) {
            for (j = 0; j < interceptors.length; j++) {
                if (interceptorName.equals(interceptors[j].name)) {
                    result = true;
                    return result;
                }
            }
        }
        return result;
    }

    private void setDebug(ServiceEndpoint serviceEndpoint, boolean debug)
            throws AdminServiceException {

        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint descriptor can't be null!");
        if (serviceEndpoint.path == null)
            throw new AdminServiceException("Service endpoint descriptor name can't be null!");
        ServiceBindingConfig serviceEndpointConfig = null;
        GetServiceBindingConfig getServiceEndpointConfig = null;
        boolean serviceEndpointDebug;

        try {
            // Transport method 2 selects the ServiceBinding config and any other value the
            // GetServiceBinding config, unlike the security methods, which test for 4. A missing
            // config returns without change.
            if (serviceEndpoint.transportMethod == 2) {
                if ((serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint)) == null)
                    return;
                try {
                    serviceEndpointDebug = serviceEndpointConfig.isDebug();
                } catch (Exception e) {
                    serviceEndpointDebug = false;
                }
                // The flag is written only when it differs from the current value. An unreadable
                // current value counts as off, so enabling writes while disabling then writes
                // nothing.
                if (debug == true && serviceEndpointDebug != true) {
                    serviceEndpointConfig.setDebug(true);
                } else if (debug == false && serviceEndpointDebug != false) {
                    serviceEndpointConfig.setDebug(false);
                }
            } else {
                if ((getServiceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint)) == null)
                    return;
                try {
                    serviceEndpointDebug = getServiceEndpointConfig.isDebug();
                } catch (Exception e) {
                    serviceEndpointDebug = false;
                }
                if (debug == true && serviceEndpointDebug != true) {
                    getServiceEndpointConfig.setDebug(true);
                } else if (debug == false && serviceEndpointDebug != false) {
                    getServiceEndpointConfig.setDebug(false);
                }
            }
        } catch (Exception e) {
            // Any other failure is swallowed, so debugControl reports whatever flag
            // getServiceEndpoint reads afterwards.
            serviceEndpointDebug = false;
        }
    }


    private boolean detectServiceWithinPackage(PackageInfo packageInfo, org.ixretia.wasp.admin.ServiceInstance serviceInstance) {

        try {
            // Loads the package's deployment descriptor and tests whether its service instance map
            // has an entry for the instance's plain name. The namespace is not compared, and the
            // context was already fixed by getPackage's search. A package error counts as not
            // found.
            DeploymentDescriptor deploymentDescriptor = this.packageRepository.getPackageDDAsObject(packageInfo.pckg);
            if (deploymentDescriptor == null)
                return false;
            Map serviceInstances = deploymentDescriptor.getServiceInstances();

            if (serviceInstances != null && serviceInstances.size() > 0) {
                // Detect service
                if (serviceInstances.get(serviceInstance.name) != null)
                    return true;
            }
        } catch (PackageException e) {
        }
        return false;
    }


    /**
     * Keeps the entries whose encoded instance name passes WSConfigPermission action 1 and
     * silently drops the rest. Null entries are skipped and the order is kept.
     */
    private ServiceInstanceInfo[] accessControllerFilter(ServiceInstanceInfo[] serviceInstanceInfos) {
        if (serviceInstanceInfos == null)
            return null;
        ArrayList result = new ArrayList();
        for (int i = 0; i < serviceInstanceInfos.length; i++) {
            if (serviceInstanceInfos[i] != null) {
                String serviceName = DescriptorConverter.encodeName(serviceInstanceInfos[i].serviceInstance.context, serviceInstanceInfos[i].serviceInstance.targetNamespace, serviceInstanceInfos[i].serviceInstance.name);
                try {
                    WASPAccessController.checkPermission(new WSConfigPermission(serviceName, 1));
                    result.add(serviceInstanceInfos[i]);
                } catch (AccessControlException e) {
                }
            }
        }
        return (ServiceInstanceInfo[]) result.toArray(new ServiceInstanceInfo[0]);
    }

    /**
     * Same filter as for instances, but the permission is checked on each endpoint's path.
     */
    private ServiceEndpointInfo[] accessControllerFilter(ServiceEndpointInfo[] serviceEndpointInfos) {
        if (serviceEndpointInfos == null)
            return null;
        ArrayList result = new ArrayList();
        for (int i = 0; i < serviceEndpointInfos.length; i++) {
            if (serviceEndpointInfos[i] != null) {
                String serviceEndpointPath = serviceEndpointInfos[i].serviceEndpoint.path;
                try {
                    WASPAccessController.checkPermission(new WSConfigPermission(serviceEndpointPath, 1));
                    result.add(serviceEndpointInfos[i]);
                } catch (AccessControlException e) {
                }
            }
        }
        return (ServiceEndpointInfo[]) result.toArray(new ServiceEndpointInfo[0]);
    }

    private InterceptorInfo[] getInterceptorChainInterceptors(ServiceEndpoint serviceEndpoint) throws AdminServiceException {

        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint can't be null!");
        InterceptorInfo[] interceptorInfos = null;
        WSContext wsContext;
        try {
            wsContext = this.serviceManager.getServiceEndpoint(serviceEndpoint.path);
            if (wsContext == null)
                throw new AdminServiceException("Unable to get service endpoint ws context.");
        } catch (InvalidEndpointPathException e) {
            throw new AdminServiceException("Service path " + serviceEndpoint.path + " is invalid.", e);
        }
        // Converts the live interceptor list to InterceptorInfo, copying name and direction and
        // using the array index as position. A null list gives null, which storeInterceptorChain
        // ends up treating like an empty chain.
        ProcessingConfiguration.InterceptorEntry[] interceptors = wsContext.getEndpointConfiguration().getInterceptors();
        if (interceptors == null)
            return null;

        if (interceptors != null) {

            int i;
            interceptorInfos = new InterceptorInfo[interceptors.length];
            for (i = 0; i < interceptors.length; i++) {
                interceptorInfos[i] = new InterceptorInfo(interceptors[i].name, interceptors[i].direction, i);
            }
        }

        return interceptorInfos;
    }


    private void storeIpFilterInterceptor(ServiceEndpoint serviceEndpoint, IPFilterInterceptor ipFilterInterceptor, String interceptorName) throws AdminServiceException {

        // The filter is stored in the configuration of the package that deploys the endpoint's
        // service. A service with no package, or a package with neither namespace nor name, uses
        // the package named main. getPackage can throw, for example when serviceInstance is null
        // or its permission check fails.
        org.ixretia.wasp.admin.Package ddPackage = getPackage(serviceEndpoint.serviceInstance);
        String packageName;
        if (ddPackage == null || (ddPackage.targetNamespace == null && ddPackage.name == null)) {
            packageName = "main";
        } else {
            packageName = DescriptorConverter.encodeName(ddPackage.context, ddPackage.targetNamespace, ddPackage.name);
        }

        Configurable configurable = this.configurator.getConfigurable("config", packageName);

        if (configurable != null) {
            // The class space defaults to root when the helper, or the name of its class space, is
            // unavailable.
            String packageClassSpace = "root";
            StoreInterceptorChainHelper helper = (StoreInterceptorChainHelper) configurable.narrow(AdminServiceImpl.storeInterceptorChainHelperClass == null ? (AdminServiceImpl.storeInterceptorChainHelperClass = classForName("com.ixretia.wasp.admin.interceptor.StoreInterceptorChainHelper")) : AdminServiceImpl.storeInterceptorChainHelperClass);
            if (helper != null) {
                try {
                    packageClassSpace = helper.getClassSpace().getName();
                } catch (NullPointerException e) {
                }
            }
            // A WaspInternalException while storing is ignored, but the configurator is still
            // flushed.
            try {
                ipFilterInterceptor.store(configurable, interceptorName, packageClassSpace);
            } catch (WaspInternalException e) {
            }
            this.configurator.flush();
        }
    }


    private void storeInterceptorChain(ServiceEndpoint serviceEndpoint)
            throws AdminServiceException {

        Configurable configurable = null;
        StoreInterceptorChainHelper helper = null;
        String chainName = null;
        // Persists the endpoint's live interceptor list as a named chain in the package
        // configuration, after dropping interceptors that the global serverTransportInterceptors
        // chain already names.
        InterceptorInfo[] interceptorInfos = getInterceptorChainInterceptors(serviceEndpoint);

        try {
            if (interceptorInfos != null || interceptorInfos.length != 0) {
                chainName = "serverTransportInterceptors";
                configurable = this.configurator.getConfigurable("InterceptorChain", chainName);
                InterceptorChainConfig defaultChain = (InterceptorChainConfig) configurable.narrow(AdminServiceImpl.interceptorChainConfigClass == null
                        ? (AdminServiceImpl.interceptorChainConfigClass = classForName("org.garnetor.wasp.config.InterceptorChainConfig"))
                        : AdminServiceImpl.interceptorChainConfigClass);
                if (defaultChain != null) {
                    InterceptorChainConfig.InterceptorConfig[] defaultInterceptors = defaultChain.getInterceptors();
                    if (defaultInterceptors != null && defaultInterceptors.length > 0) {
                        int i, j;
                        int removed = 0;
                        // Each live entry whose name equals an instance name in the default chain
                        // is nulled and counted. For example, live {a, b, c} with default {b}
                        // gives removed = 1 and a two-element {a, c} after compaction; an entry
                        // listed twice in the default chain is counted once because the live slot
                        // is already null.
                        for (i = 0; i < defaultInterceptors.length; i++) {
                            if (defaultInterceptors[i].getInstanceName() != null) {
                                for (j = 0; j < interceptorInfos.length; j++) {
                                    if ((interceptorInfos[j] != null)
                                            && defaultInterceptors[i].getInstanceName().equals(interceptorInfos[j].name)) {
                                        removed++;
                                        interceptorInfos[j] = null;
                                    }
                                }
                            }
                        }
                        int newLength = interceptorInfos.length - removed;
                        int newI = 0;
                        if (newLength > 0) {
                            InterceptorInfo[] interceptorInfosAux = new InterceptorInfo[newLength];
                            for (i = 0; i < interceptorInfos.length; i++) {
                                if (interceptorInfos[i] != null)
                                    interceptorInfosAux[newI++] = interceptorInfos[i];
                            }
                            interceptorInfos = interceptorInfosAux;
                        } else {
                            // Every live entry is already in the default chain, so nothing
                            // specific to the endpoint remains to store.
                            interceptorInfos = null;
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
        }

        // Empty case: the binding's transport interceptor reference is set to the empty string,
        // falling back to the GetServiceBinding config when the chosen binding is absent, and the
        // configurator is flushed. No chain entry is written or removed.
        if (interceptorInfos == null || interceptorInfos.length == 0) {
            ServiceBindingConfig serviceEndpointConfig;
            if (serviceEndpoint.transportMethod == 4)
                serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
            else
                serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint);
            if (serviceEndpointConfig == null)
                serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
            if (serviceEndpointConfig != null)
                serviceEndpointConfig.setTransportInterceptors("");
            this.configurator.flush();
            return;
        }

        // Package resolution is the same as in storeIpFilterInterceptor, with main as the
        // fallback.
        org.ixretia.wasp.admin.Package ddPackage = getPackage(serviceEndpoint.serviceInstance);
        String packageName;
        if (ddPackage == null || (ddPackage.targetNamespace == null && ddPackage.name == null)) {
            packageName = "main";
        } else {
            packageName = DescriptorConverter.encodeName(ddPackage.context, ddPackage.targetNamespace, ddPackage.name);
        }
        configurable = this.configurator.getConfigurable("config", packageName);
        if (configurable != null) {
            helper = (StoreInterceptorChainHelper) configurable.narrow(AdminServiceImpl.storeInterceptorChainHelperClass == null ? (AdminServiceImpl.storeInterceptorChainHelperClass = classForName("com.ixretia.wasp.admin.interceptor.StoreInterceptorChainHelper")) : AdminServiceImpl.storeInterceptorChainHelperClass);
            if (helper != null) {
                String packageClassSpace = null;
                try {
                    // Without a class space name the method returns and writes nothing.
                    packageClassSpace = helper.getClassSpace().getName();
                } catch (NullPointerException e) {
                    return;
                }
                boolean wacChainPresent = false;
                // The chain name is unique per path, for example wacInterceptorChain[/svc]. GET
                // and POST bindings on the same path therefore share one stored chain.
                chainName = "wacInterceptorChain[" + serviceEndpoint.path + "]";

                StoreInterceptorChainHelper.InterceptorChainConfig newChain = helper.newInterceptorChain();
                StoreInterceptorChainHelper.InterceptorChainConfig newChains[] = null;
                StoreInterceptorChainHelper.InterceptorChainConfig[] chains = helper.getInterceptorChain();
                if (chains != null) {
                    cat.debug("Chains != null...");
                    StoreInterceptorChainHelper.InterceptorChainConfig[] helperChains = new StoreInterceptorChainHelper.InterceptorChainConfig[chains.length + 1];
                    cat.debug("Detect whether " + chainName + " is already there...");
                    // If a chain with this name exists, its slot in the original array is replaced
                    // by newChain. Otherwise helperChains, one slot longer, receives all existing
                    // chains with newChain at the end.
                    for (int i = 0; i < chains.length; i++) {
                        if (chains[i].getName() != null) {
                            if (chains[i].getName().equals(chainName)) {
                                chains[i].setName(null);
                                wacChainPresent = true;
                                chains[i] = newChain;
                                break;
                            } else {
                                helperChains[i] = chains[i];
                            }
                        } else {
                            helperChains[i] = chains[i];
                        }
                    }
                    if (wacChainPresent) {
                        cat.debug(" Detected (" + chainName + ")!");
                        newChains = chains;
                    } else {
                        cat.debug(" Not found (" + chainName + ")!");
                        helperChains[chains.length] = newChain;
                        newChains = helperChains;
                    }
                } else {
                    cat.debug("Chains == null...");
                    newChains = new StoreInterceptorChainHelper.InterceptorChainConfig[1];
                    newChains[0] = newChain;
                }

                // newChain is filled in after it was placed in the array; the array holds a
                // reference to the same object, so the changes appear in what is stored.
                newChain.setName(chainName);
                newChain.setClassName("com.garnetor.wasp.interceptor.TransportInterceptorChainImpl");
                newChain.setClassSpaceName(packageClassSpace);
                StoreInterceptorChainHelper.InterceptorChainConfig.InterceptorConfig[] interceptors = new StoreInterceptorChainHelper.InterceptorChainConfig.InterceptorConfig[interceptorInfos.length];
                for (int i = 0; i < interceptorInfos.length; i++) {
                    interceptors[i] = newChain.newInterceptor();
                    interceptors[i].setInstanceName(interceptorInfos[i].name);
                    // Direction bit 1 becomes the in flag and bit 2 the out flag. Direction 3 sets
                    // both, and 1 sets in only.
                    interceptors[i].setIn((interceptorInfos[i].direction & 1) != 0 ? true : false);
                    interceptors[i].setOut((interceptorInfos[i].direction & 2) != 0 ? true : false);
                }
                newChain.setInterceptors(interceptors);
                // The chain list is written back, the endpoint's binding is given the chain name
                // as its transport interceptors, and the configurator is flushed.
                helper.setInterceptorChain(newChains);

                ServiceBindingConfig serviceEndpointConfig;
                if (serviceEndpoint.transportMethod == 4)
                    serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
                else
                    serviceEndpointConfig = getServiceEndpointConfig(serviceEndpoint);
                if (serviceEndpointConfig != null)
                    serviceEndpointConfig.setTransportInterceptors(chainName);
                this.configurator.flush();
            }
        }

    }

    private void restartServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {

        if (serviceInstance == null)
            return;
        try {
            String serviceInstanceName = DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
            // Brings the service down through stop and disable, then back to its earlier state. A
            // Stopped service is re-enabled but not started, a Disabled one stays disabled, and
            // one in any other state goes through stop, disable, enable and start.
            ServiceState state = this.serviceManager.getServiceState(serviceInstanceName);
            if (!state.equals(ServiceState.Stopped))
                this.serviceManager.stop(serviceInstanceName);
            this.serviceManager.disable(serviceInstanceName);
            if (!state.equals(ServiceState.Disabled)) {
                this.serviceManager.enable(serviceInstanceName);
                if (!state.equals(ServiceState.Stopped))
                    this.serviceManager.start(serviceInstanceName);
            }
        } catch (ServiceInstanceNotFoundException e) {
            throw new AdminServiceException("Unable to restart service instance " + serviceInstance, e);
        } catch (InvalidStateTransitionException e) {
            throw new AdminServiceException("Unable to restart service instance " + serviceInstance, e);
        }
    }

    boolean isServiceEndpointDisabled(ServiceEndpoint serviceEndpoint) {
        try {
            // An unknown service counts as disabled, as does the Disabled state.
            // serviceEndpoint.serviceInstance must be non-null.
            ServiceState state = this.serviceManager.getServiceState(DescriptorConverter.encodeName(serviceEndpoint.serviceInstance.context, serviceEndpoint.serviceInstance.targetNamespace, serviceEndpoint.serviceInstance.name));
            if (state.equals(ServiceState.Disabled))
                return true;
        } catch (ServiceInstanceNotFoundException e) {
            return true;
        }
        return false;
    }

    void activateAcceptingProviders(ServiceEndpoint serviceEndpoint, String[] newProviderNames) throws AdminServiceException {
        try {

            // A null or empty list means using the server default from the SecurityModule
            // configuration; a default that is empty or starts with "no" becomes null. For an
            // explicit list only the first element is tested, so {no, SSL} also becomes null.
            if ((newProviderNames == null) || (newProviderNames.length == 0)) {
                Configurator configurator =
                        (Configurator)
                        Context.getInstance("org.garnetor.config.Configurator");
                Configurable conf = configurator.getConfigurable(
                        "module", "SecurityModule");
                SecurityModuleConfig secConf = (SecurityModuleConfig)
                        conf.narrow((securityModuleConfigClass == null ? 
                        (AdminServiceImpl.securityModuleConfigClass = classForName("org.garnetor.wasp.config.SecurityModuleConfig"))
                        : securityModuleConfigClass));
                newProviderNames = secConf.getAcceptingSecurityProviders();
                if (newProviderNames != null && (newProviderNames.length == 0 ||
                        newProviderNames[0].equals("no"))) {
                    newProviderNames = null;
                }
            } else if (newProviderNames[0].equals("no")) {
                newProviderNames = null;
            }
            WSContext endpointContext = null;
            try {
                // A missing endpoint or a failed lookup returns quietly, and the config change
                // already made stays in place.
                endpointContext = serviceManager.getServiceEndpoint(serviceEndpoint.path);
            } catch (InvalidEndpointPathException e) {
                return;
            } catch (Exception e) {
                return;
            }
            if (endpointContext == null)
                return;
            Map contextData = endpointContext.getContextData();
            // The context data map is locked while the endpoint's WSContext sits under
            // WSCONTEXT_KEY for the Current call. The finally block restores the previous value,
            // or removes the key if there was none, so other users of the map see it unchanged.
            synchronized (contextData) {
                Object oldWS = contextData.get("WSCONTEXT_KEY");
                try {
                    contextData.put("WSCONTEXT_KEY", endpointContext);
                    Current.getInstance().
                            setCurrentAcceptingProviders(newProviderNames, contextData);
                }
                finally {
                    if (oldWS != null)
                        contextData.put("WSCONTEXT_KEY", oldWS);
                    else
                        contextData.remove("WSCONTEXT_KEY");
                }
            }
        } catch (NoSuchProviderException e) {
            // Joins the names with commas for the error message, for example SSL, HttpBasic.
            StringBuffer provs = new StringBuffer();
            if (newProviderNames.length > 0) {
                provs.append(newProviderNames[0]);
            }
            for (int i = 1; i < newProviderNames.length; i++) {
                provs.append(", ").append(newProviderNames[i]);
            }
            cat.error("No such provider'" + provs + "'", e);
            throw new AdminServiceException("No such provider'" + provs + "'", e);
        }
    }

    void activateInitiatingProvider(ServiceEndpoint serviceEndpoint, String providerName) throws AdminServiceException {
        try {

            // Null falls back to the SecurityModule default initiating provider. "no", from either
            // source, becomes null, which clears the provider.
            if (providerName == null) {
                Configurator configurator =
                        (Configurator)
                        Context.getInstance("org.garnetor.config.Configurator");
                Configurable conf = configurator.getConfigurable(
                        "module", "SecurityModule");
                SecurityModuleConfig secConf = (SecurityModuleConfig)
                        conf.narrow((securityModuleConfigClass == null
                        ? (AdminServiceImpl.securityModuleConfigClass = classForName("org.garnetor.wasp.config.SecurityModuleConfig"))
                        : AdminServiceImpl.securityModuleConfigClass));
                providerName = secConf.getInitiatingSecurityProvider();
                if (providerName != null && providerName.equals("no")) {
                    providerName = null;
                }
            } else if (providerName.equals("no")) {
                providerName = null;
            }
            WSContext endpointContext = null;
            try {
                endpointContext = serviceManager.getServiceEndpoint(serviceEndpoint.path);
            } catch (InvalidEndpointPathException e) {
                return;
            } catch (Exception e) {
                return;
            }
            if (endpointContext == null)
                return;
            Map contextData = endpointContext.getContextData();
            // Same lock and WSCONTEXT_KEY swap as in activateAcceptingProviders, around setting
            // the initiating provider.
            synchronized (contextData) {
                Object oldWS = contextData.get("WSCONTEXT_KEY");
                try {
                    contextData.put("WSCONTEXT_KEY", endpointContext);
                    Current.getInstance().
                            setCurrentInitiatingProvider(providerName, contextData);
                }
                finally {
                    if (oldWS != null)
                        contextData.put("WSCONTEXT_KEY", oldWS);
                    else
                        contextData.remove("WSCONTEXT_KEY");
                }
            }
        } catch (NoSuchProviderException e) {
            cat.error("No such provider'" + providerName + "'", e);
            throw new AdminServiceException("No such provider'" + providerName + "'", e);
        }
    }

    /**
     * Activates the associations stored in the bindings of every endpoint, as the server starts.
     */
    public void activateIdentityAssociations() {
        String[] types = {"ServiceBinding", "GetServiceBinding"};
        for (int t = 0; t < types.length; t++) {
            // Walks the top-level entries of both binding types. Each binding's name is used as
            // the endpoint path, with no service instance attached.
            Configurable[] bindings = configurator.getTopEntries(types[t]);
            for (int i = 0; bindings != null && i < bindings.length; i++) {
                // Both binding types are narrowed to ServiceBindingConfig to read their
                // associations.
                ServiceBindingConfig.IdentityAssociation[] ias =
                        ((ServiceBindingConfig) bindings[i].narrow(ServiceBindingConfig.class)).getIdentityAssociations();
                if (ias != null && ias.length != 0) {
                    try {
                        // A failure on one binding is logged and does not stop the others.
                        activateIdentityAssociations(new ServiceEndpoint(bindings[i].getName(), null), ias);
                    } catch (Exception e) {
                        cat.error("Unable to associate identities with the service endpoint " + bindings[i].getName(), e);
                    }
                }
            }
        }
    }

    private void activateIdentityAssociations(ServiceEndpoint serviceEndpoint, ServiceBindingConfig.IdentityAssociation[] iassocs)
            throws AdminServiceException {
        // Credentials are obtained first by authenticating each association. They are then
        // installed by resetting the endpoint's existing credentials and applying the new set,
        // under the same lock and WSCONTEXT_KEY swap as the provider methods.
        Credentials[] toSet = getCredentials(serviceEndpoint, iassocs);
        WSContext endpointContext = null;

        try {
            endpointContext = serviceManager.getServiceEndpoint(serviceEndpoint.path);
        } catch (InvalidEndpointPathException e) {
            // If the path has no live endpoint, the credentials just obtained are discarded.
            return;
        } catch (Exception e) {
            return;
        }
        if (endpointContext == null)
            return;
        Map contextData = endpointContext.getContextData();
        Current current = Current.getInstance();
        synchronized (contextData) {
            Object oldWS = contextData.get("WSCONTEXT_KEY");
            try {
                contextData.put("WSCONTEXT_KEY", endpointContext);
                current.resetCredentials(contextData);
                current.setCredentials(toSet, contextData);
            }
            finally {
                if (oldWS != null)
                    contextData.put("WSCONTEXT_KEY", oldWS);
                else
                    contextData.remove("WSCONTEXT_KEY");
            }
        }
    }

    private Credentials[] getCredentials(ServiceEndpoint serviceEndpoint, ServiceBindingConfig.IdentityAssociation[] iassocs) {
        if (iassocs == null)
            return null;
        // Collects credentials into an array that starts with one slot, doubles when full and is
        // trimmed to the exact count at the end. For example, 3 successful logins grow it from 1
        // to 2 to 4 slots and trim it to 3.
        int i,  numCreds = 0;
        Credentials[] result = new Credentials[1];
        Current current = Current.getInstance();
        for (i = 0; i < iassocs.length; i++) {
            String providerName = iassocs[i].getProviderName();
            String name = iassocs[i].getIdentityName();
            byte[] password = iassocs[i].getPassword();
            try {
                // An entry is logged and skipped, not fatal, when it lacks a provider or identity
                // name, when authentication returns a nonzero result code, or when the provider is
                // unknown.
                if (providerName == null || name == null) {
                    cat.error("Unable to associate identity with a web service - required parameters are missing,service endpoint: "
                            + serviceEndpoint.path + " ,providerName: " + iassocs[i].getProviderName());
                } else {
                    PrincipalAuthenticator auth = current.getAuthenticator(providerName);
                    AuthResult authResult = auth.authenticate(name, password);
                    if (authResult.resultCode != 0) {
                        cat.error("Unable to associate identity with a web service- authentication failure, service endpoint "
                                + serviceEndpoint.path + " ,providerName: " + iassocs[i].getProviderName());
                    } else {
                        if (result.length == numCreds) {
                            Credentials[] newSet = new Credentials[numCreds * 2];
                            System.arraycopy(result, 0, newSet, 0, numCreds);
                            result = newSet;
                        }
                        result[numCreds] = authResult.creds;
                        numCreds++;
                    }
                }
            } catch (NoSuchProviderException e) {
                cat.error("There is no authentication provider named " + providerName, e);
            }
        }
        // With no successful logins, the one-slot array holding null is returned rather than an
        // empty array.
        if (numCreds > 0 && result.length != numCreds) {
            Credentials[] newSet = new Credentials[numCreds];
            System.arraycopy(result, 0, newSet, 0, numCreds);
            result = newSet;
        }
        return result;
    }

    /**
     * Resolves a class by name for narrowing configurables. A missing class becomes
     * NoClassDefFoundError, an Error, which the catch Exception clauses in this class do not
     * intercept.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Class objects for narrow calls, each filled by classForName on first use and reused
     * afterwards.
     */
    private static Class serviceBindingConfigClass;

    private static Class getServiceBindingConfigClass;

    private static Class storeInterceptorChainHelperClass;

    private static Class interceptorChainConfigClass;

    /**
     * Shared by activateAcceptingProviders and activateInitiatingProvider to narrow the
     * SecurityModule configurable.
     */
    private static Class securityModuleConfigClass;

}
