/*
 * Abstract per-thread view of the running web service: its identifiers, configuration, root path,
 * context data, lifecycle service and logging. getInstance finds the current one through a
 * ThreadLocal registered in Context under "threadlocal:WebServiceContext", and each thread gets
 * whatever value that ThreadLocal holds for it.
 */
package org.garnetor.webservice.server;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;

public abstract class WebServiceContext {
    private static ThreadLocal instance = null;
    /**
     * Set after the first lookup, so a ThreadLocal registered in Context later is never picked up.
     */
    private static volatile boolean initialized = false;
    
    public abstract String getContextId();
    public abstract LifeCycleService getLifeCycleService();
    public abstract String getServiceName();
    public abstract String getServiceInstanceName();
    public abstract Configurable getServiceInstanceConfigurable();
    public abstract Configurable getServiceConfigurable();
    public abstract String getRootPath();
    public abstract Map getContextData();
    
    public abstract void log(String message);
    public abstract void log(String message, Throwable err);


    /** 
     * Returns the current thread's WebServiceContext, taken from the ThreadLocal
     * registered in org.garnetor.wasp.Context as "threadlocal:WebServiceContext",
     * or null if no such ThreadLocal is registered.
     *
     * @see org.garnetor.wasp.Context
     */
    public static WebServiceContext getInstance() {
        if (!initialized) {
            if (Context.isRegistered("threadlocal:WebServiceContext")) {
                instance = (ThreadLocal) Context.getInstance("threadlocal:WebServiceContext");
            }
            initialized = true;
        }
        // With no registered ThreadLocal, every thread gets null.
        if ( instance == null ) {
            return null;
        }
        return  (WebServiceContext) instance.get();
    }
   
}
