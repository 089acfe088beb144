/*
 * Single-method contract that creates a ProviderConnection and reports failure as JAXMException.
 */
package javax.xml.messaging;

public interface ProviderConnectionFactory
{
    public abstract ProviderConnection createConnection()
        throws JAXMException;

}
