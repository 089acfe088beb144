/*
 * Abstract factory for Service objects, built from a QName alone or from a URL plus a QName;
 * newInstance chooses the concrete subclass at run time.
 */
package javax.xml.rpc;

import java.net.URL;

import javax.xml.namespace.QName;

public abstract class ServiceFactory
{
    protected ServiceFactory()
    {
    }

    public abstract Service createService(URL url, QName qname)
        throws ServiceException;

    public abstract Service createService(QName qname)
        throws ServiceException;

    public static ServiceFactory newInstance()
        throws ServiceException
    {
        String propertyName = "javax.xml.rpc.ServiceFactory";
        String defaultImplName = "com.garnetor.wasp.jaxrpc.ServiceFactoryImpl";
        // The system property overrides the built-in class name. Each call loads the class with
        // Class.forName, creates a new instance and wraps any failure in a ServiceException.
        String factoryImplName = System.getProperty(propertyName, defaultImplName);
        try {
            Class cls = Class.forName(factoryImplName);
            return (ServiceFactory)cls.newInstance();
        }
        catch(Exception exception) {
            throw new ServiceException(exception);
        }
    }
}
