package com.ixretia.security.server;

import javax.xml.namespace.QName;

import org.garnetor.wasp.server.ServiceMediator;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.WASPAccessController;
import org.ixretia.wasp.admin.security.PermissionHelper;

/**
 * Authorization of the calls of an endpoint that requires it: the caller must hold the
 * WSInvokePermission of the endpoint for the called operation.
 */
public class AZServiceMediator implements ServiceMediator {

    private static final AZServiceMediator singleton = new AZServiceMediator();

    public static AZServiceMediator getSingleton() {
        return singleton;
    }

    /**
     * Refuses the call of the operation on the endpoint (its path) with an
     * AccessControlException unless the caller may invoke it.
     */
    public void authorize(String endpointPath, QName operation) {
        WASPAccessController.checkPermission(new WSInvokePermission(endpointPath,
                PermissionHelper.getMethodId(operation.getNamespaceURI(), operation.getLocalPart())));
    }
}
