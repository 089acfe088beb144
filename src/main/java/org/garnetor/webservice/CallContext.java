package org.garnetor.webservice;

import java.util.HashMap;

import org.garnetor.wasp.Context;

/**
 * The storage through which user can exchange specific information with a server or a client.  On
 * client side, to get CallContext instance, use WebServiceHelper's getCallContext() method
 * or use WebService.getCallContext().
 * <p><em>Note:</em> this is a subclass of HashMap, and you can put anything you want there to
 * transport user's data internally through infrastructure.  Also, it means that you shall take care
 * of naming conflicts with other keys when you choose your own key.</p>
 */

public class CallContext extends HashMap {
    /**
     * Reserved keys. User entries must not reuse these strings.
     */
    public final static String PARAMETER_HANDLER_WS_CONTEXT = "handler_wscontext";

    public final static String PARAMETER_HANDLER_WEB_SERVICE_CONTEXT = "handler_webcontext";

    public final static String INSTANCE_ID_KEY = "wasp.service.instance.id";
    public final static String SET_INSTANCE_ID_KEY = "wasp.service.instance.id.set";
    public final static String INVALID_INSTANCE_ID_KEY = "wasp.service.instance.id.invalid";

    /**
     * One CallContext per thread, held in the ThreadLocal that Context registers as
     * "threadlocal:CallContext".
     */
    private static ThreadLocal instance = (ThreadLocal) Context
            .getInstance("threadlocal:CallContext");

    public CallContext() {
        // HashMap rounds the capacity of 47 up to 64, so with a load factor of 0.75 the map first
        // grows past 48 entries.
        super(47, 0.75f);
    }

    public static CallContext getInstance() {
        return (CallContext) instance.get();
    }
}
