/*
 * Per-endpoint security settings: whether authorization is required, the identity associations,
 * one initiating security provider and a list of accepting providers. Every method declares
 * AdminServiceException.
 */
package org.ixretia.wasp.admin;

public interface ServiceSecurity {

    public void setAuthorizationRequired(ServiceEndpoint se, boolean authorizationFlag) throws AdminServiceException;

    public boolean isAuthorizationRequired(ServiceEndpoint se) throws AdminServiceException;

    /**
     * Associations are passed as the concrete IdentityAssociationImpl, which can carry a password
     * along with the names.
     */
    public IdentityAssociationImpl[] getIdentityAssociations(ServiceEndpoint se) throws AdminServiceException;

    public void addIdentityAssociation(ServiceEndpoint se, IdentityAssociationImpl identityAssociation) throws AdminServiceException;

    public void removeIdentityAssociation(ServiceEndpoint se, IdentityAssociationImpl identityAssociation) throws AdminServiceException;

    /**
     * The initiating provider is a single name, while accepting providers are an array.
     */
    public String getInitiatingSecurityProvider(ServiceEndpoint se) throws AdminServiceException;

    public void setInitiatingSecurityProvider(ServiceEndpoint se, String initiatingSecurityProvider) throws AdminServiceException;

    public String[] getAcceptingSecurityProviders(ServiceEndpoint se) throws AdminServiceException;

    /**
     * Accepting providers have one set method and two add methods, for a single name or an array.
     */
    public void setAcceptingSecurityProviders(ServiceEndpoint se, String[] acceptingSecurityProviders) throws AdminServiceException;

    public void addAcceptingSecurityProvider(ServiceEndpoint se, String acceptingSecurityProvider) throws AdminServiceException;

    public void addAcceptingSecurityProviders(ServiceEndpoint se, String[] acceptingSecurityProviders) throws AdminServiceException;
}
