package org.garnetor.wasp.config;

/**
 * An interceptor chain entry: the chain's class, and the interceptors it calls with the
 * directions of the messages each sees. An interceptor entry is read through the same view: its
 * name, class and class space.
 */
public interface InterceptorChainConfig {

    String getName();

    String getClassName();

    String getClassSpaceName();

    InterceptorConfig[] getInterceptors();

    public interface InterceptorConfig {

        /**
         * The name the interceptor is registered under.
         */
        String getInstanceName();

        boolean getIn();

        boolean getOut();
    }
}
