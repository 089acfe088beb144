package org.garnetor.wasp.interceptor;

import java.util.Collection;

import org.garnetor.config.Configurable;

/**
 * The interceptors of the runtime by name, and the interceptor chains by id.
 */
public interface InterceptorRepository {

    void addInterceptor(String name, Interceptor interceptor);

    /**
     * Makes, loads and registers the interceptor of an interceptor entry under its name.
     */
    void addInterceptor(Configurable config) throws Exception;

    void removeInterceptor(String name);

    Collection getInterceptorNames();

    /**
     * The interceptor, or null when none has the name.
     */
    Interceptor getInterceptor(String name);

    /**
     * The chain of the id, made empty on first use; null for a null id.
     */
    InterceptorChain getChain(String id);

    /**
     * Makes the chain of an interceptor chain entry under its name.
     */
    void addChain(Configurable config) throws Exception;

    void removeChain(String name);
}
