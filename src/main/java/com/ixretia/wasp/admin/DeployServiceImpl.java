/*
 * Exposes package deployment operations over a package repository, guarding each read or change
 * with a permission check and keeping the security policy in step with what is installed. Reads
 * check a get permission built from the package's encoded name, and listings silently drop entries
 * that fail it. Deploying installs the archive and then walks the package's deployment descriptor
 * to grant the calling principal permissions on the package, its service instances, its endpoints
 * and each WSDL operation. Undeploying walks the same structure with a remover before
 * uninstalling, since processPackagePerms serves both directions and the processor decides whether
 * permissions are added or removed.
 */
package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.security.PermissionAdder;
import com.ixretia.wasp.admin.security.PermissionProcessor;
import com.ixretia.wasp.admin.security.RecursivePermissionRemover;
import com.ixretia.wasp.admin.utils.WsdlHelper;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import org.garnetor.security.Credentials;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.MessageAttachment;
import org.ixretia.security.perm.DelegatePackagePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.DelegateServiceInstancePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WASPUndeployPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSSecurityMechsPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.security.policy.WASPAccessController;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.admin.security.PermissionHelper;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

public class DeployServiceImpl implements DeployService {
    /**
     * Logger for the warning about a missing deployment descriptor and for errors while processing
     * per-operation permissions.
     */
    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.DeployServiceImpl");

    /**
     * Role tested in processPackagePerms: when the caller's permissions imply it, granting is
     * skipped entirely, while removal still runs.
     */
    private static final WASPRole ADMIN_PERM = new WASPRole("administrator");

    private PackageRepository packageRepository;

    /**
     * Looks the repository up in the Context by name on every call; nothing is cached here.
     */
    private PackageRepository getPackageRepository() {
        return (PackageRepository)Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
    }

    /**
     * One shared permission instance that every deployPackage call checks; it carries no package
     * name because the check runs before the archive is installed.
     */
    private WASPDeployPermission DEPLOY_PERM = new WASPDeployPermission();

    /**
     * Returns the repository's contexts with no permission check, unlike the package queries
     * below.
     */
    public String[] getContexts() {
        return getPackageRepository().getContexts();
    }

    /**
     * Lists every package, then keeps only those the caller may get; see filterPackageInfos.
     */
    public PackageInfo[] getAllPackages() {

        return filterPackageInfos(getPackageRepository().getAllPackages());
    }

    /**
     * Same filtering as getAllPackages, applied to one context's packages.
     */
    public PackageInfo[] getPackages(String context) {

        return filterPackageInfos(getPackageRepository().getPackages(context));
    }

    public PackageInfo getPackage(Package pckg) {
        // The check runs before the repository is touched; the id is the encoded context,
        // namespace and name.
        checkAccess(new WASPGetPermission(encodePackageName(pckg)));
        return getPackageRepository().getPackage(pckg);
    }

    public PackageInfo findPackage(String targetNamespace, String name, String context) {
        // Builds the same encoded id as encodePackageName, directly from the three arguments, so
        // lookup by name and by Package object is guarded by the same permission.
        checkAccess(new WASPGetPermission(DescriptorConverter.encodeName(context, targetNamespace, name)));
        return getPackageRepository().findPackage(targetNamespace, name, context);
    }

    public void getPackageDD(Package pckg, MessageAttachment dd) throws PackageException {
        
        // Rejects null up front because encodePackageName would otherwise dereference it during
        // the access check.
        if (pckg == null) throw new PackageException("Specified package(NULL) doesn't exist");
        
        checkAccess(new WASPGetPermission(encodePackageName(pckg)));

        try {
            InputStream inputStream = getPackageRepository().getPackageDDAsStream(pckg);

            // A null stream is reported as a missing package.
            if (inputStream == null)
                throw new PackageException("Specified package doesn't exist");

            // With no attachment to fill, the opened stream is closed here because nothing else
            // will read it; otherwise it is handed to the attachment unread and not closed here.
            if (dd != null) {
                dd.setData(inputStream);
                dd.setContentType("text/xml; charset=utf-8");
            } else {
                inputStream.close();
            }

        } catch (IOException e) {
            // I/O failures from the repository or the attachment are rethrown as PackageException
            // with the cause kept.
            throw new PackageException("Can't get package", e);
        }
    }

    public Package deployPackage(String context, String classLoader, boolean disabled, MessageAttachment jar)
    throws PackageException {
        // The deploy check runs even when no archive is supplied.
        checkAccess(DEPLOY_PERM);

        try {
            // A null jar installs nothing and the method returns null.
            if (jar != null) {
            	Package result = getPackageRepository().installPackage(context, classLoader, disabled, jar.getData());            	
            	// Permissions are processed only after a successful install, because
            	// processPackagePerms reads the package's info and descriptor back from the
            	// repository.
            	deployPackageAddPerms(result);
            	return result;
            }
        } catch (IOException e) {
            throw new PackageException("Can't deploy package", e);
        }
        return null;
    }

    public void undeployPackage(Package pckg, boolean force) throws PackageException {
        // The undeploy permission is checked against the encoded name before any policy work
        // starts.
        Permission perm = new WASPUndeployPermission(encodePackageName(pckg));
        checkAccess(perm); 
        
        // The remover is given an empty list to cache actions in; processCache is called on it
        // only after the package is uninstalled.
        RecursivePermissionRemover remover = new RecursivePermissionRemover();
        remover.cacheActions(new LinkedList());
        // The walk must happen before uninstallPackage, since processPackagePerms reads the
        // package info and deployment descriptor from the repository.
        processPackagePerms(pckg, remover);
        
        //Undeploy package
    	getPackageRepository().uninstallPackage(pckg, force);
    	
    	UpdateablePolicy updateablePolicy = UpdateablePolicy.getUpdateablePolicy();
    	// If uninstallPackage throws, this step is never reached, so the cached permission changes
    	// are not applied.
    	remover.processCache(updateablePolicy, null);
    	
    	// Refreshes again after the cached changes are processed; processPackagePerms may already
    	// have refreshed the policy once during the walk.
    	updateablePolicy.refresh();
    }

    /**
     * With a null attachment only the access check runs and nothing is read.
     */
    public void getPackage(Package pckg, MessageAttachment jar) throws PackageException {
        checkAccess(new WASPGetPermission(encodePackageName(pckg)));

        try {
            if (jar != null) {
                InputStream inputStream = getPackageRepository().getPackageAsStream(pckg);

                if (inputStream == null)
                    throw new PackageException("Specified package doesn't exist");

                jar.setData(inputStream);
                jar.setContentType("application/binary");
            }
        } catch (IOException e) {
            throw new PackageException("Can't get package", e);
        }
    }

    /**
     * Takes the received credentials of the current call; a null at any step (credentials, subject
     * or principal set) yields null, otherwise the first WASPPrincipal met while iterating the
     * subject's principals is returned.
     */
    protected WASPPrincipal getCurrentPrincipal() {
        ReceivedCredentials creds = Current.getInstance().getReceivedCredentials();
        if (creds == null) {
            return null;
        }
        // Assumes the received credentials object is also a Credentials; any other type fails with
        // ClassCastException.
        Subject sub = ((Credentials)creds).getSubject();
        if (sub == null) {
            return null;
        }
        Set principals = sub.getPrincipals();
        if (principals == null) {
            return null;
        }
        Iterator it = principals.iterator();
        Principal princip;
        while (it.hasNext()) {
            princip = (Principal)it.next();
            if ( princip instanceof WASPPrincipal) {
                return (WASPPrincipal)princip;
            }
        }
        // Having no WASPPrincipal also yields null, which makes processPackagePerms do nothing.
        return null;
    }

    /**
     * Adds permissions for this user on this package
     */
    protected void deployPackageAddPerms(Package pckg) throws PackageException {
        processPackagePerms(pckg, new PermissionAdder() );
    }
    
    /**
     * Processes the three package-level permissions, all keyed by PermissionHelper's package id;
     * the processor decides whether each is granted or revoked.
     */
    protected void addPackagePermissions(Package pckg, PermissionProcessor processor, UpdateablePolicy policy, Principal principal ) {
        String pckgName = PermissionHelper.getPackageId(pckg);
        //Permission to get this package
        processor.process(policy, null, principal, new WASPGetPermission(pckgName));
        //Permission to delete this package
        processor.process(policy, null, principal, new WASPUndeployPermission(pckgName));
        processor.process(policy, null, principal, new DelegatePackagePermission(pckgName));
    }
    
    protected void addServiceInstancePermissions(String packageContext, Collection serviceInstances, PermissionProcessor processor, UpdateablePolicy policy, Principal principal ) {
        // Null or empty collections are a no-op; every element is cast to ServiceInstance.
        if (serviceInstances == null || serviceInstances.size() <= 0) return;
        Iterator iterator = serviceInstances.iterator();
        while (iterator.hasNext()) {
            ServiceInstance ddServiceInstance = (ServiceInstance)iterator.next();
            // Each instance gets config, state and delegate permissions under an id built from the
            // package context and the instance.
            String id = PermissionHelper.getServiceInstanceId(packageContext, ddServiceInstance);
            processor.process(policy, null, principal, new WSConfigPermission(id, 3));
            processor.process(policy, null, principal, new WSStatePermission(id, 31));
            processor.process(policy, null, principal, new DelegateServiceInstancePermission(id));
        }

    }

    /**
     * For each endpoint, processes six endpoint-level permissions and then one invoke permission
     * per WSDL operation.
     */
    protected void addServiceBindingsPermissions(DeploymentDescriptor dd, String packageContext, 
                                                    Collection serviceBindings, PermissionProcessor processor, UpdateablePolicy policy, Principal principal ) {
        if (serviceBindings == null || serviceBindings.size()==0) return;
        Iterator iterator = serviceBindings.iterator();
        while (iterator.hasNext()) {
            ServiceEndpoint ddService = (ServiceEndpoint)iterator.next();
            String bindingId = PermissionHelper.getServiceEndpointId(packageContext, ddService);
            //Permission to set config for all bindings
            processor.process(policy, null, principal, new WSConfigPermission(bindingId, 3));
            processor.process(policy, null, principal, new WSMonitoringPermission(bindingId, 15));
            processor.process(policy, null, principal, new WSManageACLPermission(bindingId));
            processor.process(policy, null, principal, new WSBManagePermission(bindingId));
            processor.process(policy, null, principal, new WSSecurityMechsPermission(bindingId, 3));
            processor.process(policy, null, principal, new DelegateServiceEndpointPermission(bindingId));
            // Any failure while reading the WSDL or processing operations is logged and the loop
            // moves on, so the endpoint-level permissions already processed for this endpoint are
            // not undone and later endpoints are still handled.
            try {
                QName[] ops = getWsdlOperations(dd, ddService);
                addMethodsPermissions(bindingId, ops, processor, policy, principal);
            } catch (Throwable e ) {
                cat.error("Unable to set permission for methods: (" + "context=" + packageContext + " serviceBinding="+bindingId+")", e);
            }
        }

    }

    /**
     * Method ids combine each operation's namespace URI and local part; one invoke permission is
     * processed per entry, so an empty array does nothing.
     */
    protected void addMethodsPermissions(String bindingId, QName[] ops, PermissionProcessor processor, UpdateablePolicy policy, Principal principal ) {
        for ( int o=0; o<ops.length; o++) {
            QName op = ops[o];
            String methodId = PermissionHelper.getMethodId(op.getNamespaceURI(), op.getLocalPart());
            processor.process(policy, null, principal, new WSInvokePermission(bindingId, methodId));
        }

    }

    /**
     * Resolves the endpoint's WSDL next to the package descriptor and returns the operations
     * WsdlHelper finds in it.
     */
    protected QName[] getWsdlOperations(DeploymentDescriptor dd, ServiceEndpoint ddService) {
        //Get the wsdl location
        String ddLocation = dd.getLocation();
        int i = ddLocation.length();
        int j = "WASP-INF/package.xml".length();
        // Only the 20-character length of the suffix is used, not its text:
        // /deploy/app/WASP-INF/package.xml with svc.wsdl gives /deploy/app/WASP-INF/wsdl/svc.wsdl;
        // a location shorter than 20 characters throws StringIndexOutOfBoundsException, which
        // addServiceBindingsPermissions catches and logs.
        String wsdlLocation = ddLocation.substring(0, i-j) + "WASP-INF/wsdl" + "/" + ddService.getWsdlURI();
        return WsdlHelper.getWsdlOperations(null, wsdlLocation);
    }
    
    /**
     * Shared walk for granting and revoking: resolves the policy and principal, processes package
     * permissions, then service-instance and endpoint permissions from the descriptor, and
     * refreshes the policy. Nothing happens for a null package, a missing principal, or a policy
     * that is null or not updatable.
     */
    protected void processPackagePerms(Package pckg, PermissionProcessor processor) throws PackageException {
        if (pckg == null) return;

        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        Principal principal = getCurrentPrincipal();
        if (principal == null) return;

        if (policy != null && policy.isUpdatable()) {

            PermissionCollection perms = policy.getPrincipalPermissions(null, principal);
	        // Administrators are skipped only when adding; a remover still walks the package for
	        // them.
	        if (perms.implies(ADMIN_PERM)) {
				if (processor instanceof PermissionAdder) {
					return;
				}
	        }
                            
            addPackagePermissions(pckg, processor, policy, principal);

            PackageInfo info = getPackageRepository().getPackage(pckg);
            // A stored info whose pckg is null gives a null context; otherwise, including when no
            // info is found, the caller's pckg.context is used.
            String packageContext;
            if (info != null) {
                packageContext = (info.pckg==null ? null : pckg.context);
            } else {
                packageContext = pckg.context;
            }

            DeploymentDescriptor dd = getPackageRepository().getPackageDDAsObject(pckg);

            // Without a descriptor only the package-level permissions are processed and a warning
            // is logged.
            if (dd != null) {

                Map serviceInstancesMap = dd.getServiceInstances();

                // Endpoints are handled only inside this branch, so a descriptor with no
                // service-instance map gets no endpoint or operation permissions either.
                if (serviceInstancesMap != null) {

                    Collection serviceInstances = serviceInstancesMap.values();

                    addServiceInstancePermissions(packageContext, serviceInstances, processor, policy, principal);
                    
                    Map servicesMap = dd.getServiceEndpoints();

                    if (servicesMap != null) {

                        Collection services = servicesMap.values();
                        addServiceBindingsPermissions(dd, packageContext, services, processor, policy, principal);

                    }
                }
            } else {
                cat.warn("Unable to get deployment descriptor for package: " + pckg);
            }
            // The refresh runs whether or not a descriptor was found.
            policy.refresh();
        }
    }
    
    
    /**
     * Every permission check in this class goes through here; filterPackageInfos treats any
     * Throwable thrown from it as a denial.
     */
    protected void checkAccess(Permission perm) {
        WASPAccessController.checkPermission(perm);
    }
    
    /**
     * Encodes context, target namespace and name in that order; a null package throws
     * NullPointerException.
     */
    protected String encodePackageName(Package pckg) {
        return DescriptorConverter.encodeName(pckg.context, pckg.targetNamespace, pckg.name);
    }

    /**
     * Returns null for null input, otherwise a new array in the original order holding only
     * entries whose get-permission check throws nothing; any Throwable, not just a security one,
     * drops the entry, and if all fail the result is empty.
     */
    protected PackageInfo[] filterPackageInfos(PackageInfo[] allPackages) {
        if (allPackages == null)
            return null;

        ArrayList result = new ArrayList<Object>();

        for (int i = 0; i < allPackages.length; i++) {
            Package pckg = allPackages[i].pckg;
            String pckgId = encodePackageName(pckg);
            try {
                checkAccess(new WASPGetPermission(pckgId));
            } catch (Throwable e) {
                continue;
            }
            result.add(allPackages[i]);
        }

        return (PackageInfo[]) result.toArray(new PackageInfo[result.size()]);
    }
}
