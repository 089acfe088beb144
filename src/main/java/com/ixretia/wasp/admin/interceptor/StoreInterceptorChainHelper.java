/*
 * Declares a typed view of interceptor configuration. It exposes named interceptor chains, each
 * with a class name, a class-space name and an ordered list of interceptor instances flagged for
 * in and out use, plus a class space and a set of service bindings. Only accessors and element
 * factories are declared here.
 */
package com.ixretia.wasp.admin.interceptor;

public interface StoreInterceptorChainHelper{
    public interface ServiceBinding{
        public String getName();
        public void setName( String name);

		/**
		 * For a binding, the transport interceptors are held as one String rather than as an array
		 * of entries.
		 */
		public String getTransportInterceptors();
		public void setTransportInterceptors(String transportInterceptors);
    }
    public interface ClassSpace{
        public String getName();
        public void setName( String name);
    }
    public interface InterceptorChainConfig{
        public interface InterceptorConfig{
            public String getInstanceName();
            public void setInstanceName(String instanceName);
					
            public boolean getIn();
            public void setIn(boolean in);
					
            public boolean getOut();
            public void setOut(boolean out);
        }
        public String getName();
        public void setName( String name);
        public String getClassName();
        public void setClassName( String className);
        public void setClassSpaceName(String classSpaceName);
        public String getClassSpaceName();
				
        /**
         * The interceptor list is read and replaced as a whole array. newInterceptor is the
         * declared way to obtain a fresh InterceptorConfig to place in it.
         */
        public InterceptorChainConfig.InterceptorConfig[] getInterceptors();
        public void setInterceptors(InterceptorChainConfig.InterceptorConfig[] in);
        public InterceptorConfig newInterceptor();
    }

    /**
     * Chains follow the same pattern: newInterceptorChain creates an element, and
     * setInterceptorChain takes the complete array.
     */
    public InterceptorChainConfig newInterceptorChain();
    public void setInterceptorChain( InterceptorChainConfig[] interceptorChain );
    public InterceptorChainConfig[] getInterceptorChain();

    public void setClassSpace( ClassSpace classSpace );
    public ClassSpace getClassSpace();

    public void setServiceBinding( ServiceBinding[] serviceBinding);
    public ServiceBinding[] getServiceBinding();
}
