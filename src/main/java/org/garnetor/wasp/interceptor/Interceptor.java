package org.garnetor.wasp.interceptor;

import org.garnetor.config.Configurable;

/**
 * Sees the messages of the endpoints whose interceptor chains name it.
 */
public interface Interceptor {

    void load(Configurable config);

    void destroy();
}
