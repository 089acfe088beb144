package com.ixretia.security.server;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.config.ServiceBindingConfig;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.WASPAccessController;
import org.ixretia.wasp.admin.security.PermissionHelper;

/**
 * Authorization of the calls of an endpoint that requires it: the caller must hold the
 * WSInvokePermission of the endpoint for the called operation. An endpoint keeps the mediator
 * once installed; switching authorization off in its binding configuration lets its calls pass.
 */
public class AZServiceMediator implements ServiceMediator {

    private static final AZServiceMediator singleton = new AZServiceMediator();

    public static AZServiceMediator getSingleton() {
        return singleton;
    }

    /**
     * While the binding configuration of the endpoint (its path) requires authorization, refuses
     * the call of the operation with an AccessControlException unless the caller may invoke it.
     */
    public void authorize(String endpointPath, QName operation) {
        Configurable binding = ((Configurator) Context.getInstance("org.garnetor.config.Configurator"))
                .getConfigurable("ServiceBinding", endpointPath);
        if (binding != null && !((ServiceBindingConfig) binding.narrow(ServiceBindingConfig.class)).isAuthorizationRequired()) {
            return;
        }
        WASPAccessController.checkPermission(new WSInvokePermission(endpointPath,
                PermissionHelper.getMethodId(operation.getNamespaceURI(), operation.getLocalPart())));
    }
}
