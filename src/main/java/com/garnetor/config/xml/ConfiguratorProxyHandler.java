/*
 * Forwards every call on a dynamic proxy to the XMLConfigurable given at construction, which
 * produces the result. The interface class is only stored; package-private getters return it and
 * the configurable to other code in this package.
 */
package com.garnetor.config.xml;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ConfiguratorProxyHandler implements InvocationHandler
{
	private XMLConfigurable configurable;
    private Class interfaceClass;
    
    public ConfiguratorProxyHandler( final XMLConfigurable configurable, final Class interfaceClass )
    {
        this.configurable = configurable;
        this.interfaceClass = interfaceClass;
    }
    
    public Object invoke( Object proxy, Method method, Object[] args )
                                throws Exception
    {
        return configurable.invoke( proxy, method, args );
    }
    XMLConfigurable getConfigurable(){ return configurable; }
    Class getInterfaceClass(){ return interfaceClass; }
}
