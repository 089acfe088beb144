/*
 * Holds one identity association as a provider name, an identity name and an optional password. It
 * converts to and from any other ServiceBindingConfig.IdentityAssociation through constructors and
 * copy methods. A boolean flag decides whether the password moves with the names.
 */
package org.ixretia.wasp.admin;

import org.garnetor.wasp.server.config.ServiceBindingConfig;

public class IdentityAssociationImpl implements ServiceBindingConfig.IdentityAssociation {

    private String providerName;
    private String identityName;
    /**
     * Stored by reference; no accessor or copy step clones the array.
     */
    private byte[] password;

    public IdentityAssociationImpl() {
    }

    /**
     * Copies only the two names; the password stays null even if the source has one.
     */
    public IdentityAssociationImpl(ServiceBindingConfig.IdentityAssociation confIface) {
        providerName = confIface.getProviderName();
        identityName = confIface.getIdentityName();
        password = null;
    }

    /**
     * With copyPass true, the source's array reference is shared, not cloned, so later changes to
     * its contents show in both objects.
     */
    public IdentityAssociationImpl(ServiceBindingConfig.IdentityAssociation confIface, boolean copyPass) {
        providerName = confIface.getProviderName();
        identityName = confIface.getIdentityName();

        if (copyPass) {
            password = confIface.getPassword();
        } else {
            password = null;
        }
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getIdentityName() {
        return identityName;
    }

    public void setIdentityName(String identityName) {
        this.identityName = identityName;
    }

    /**
     * Returns the stored array itself, so a caller that clears it clears this object's password.
     */
    public byte[] getPassword() {
        return password;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    /**
     * Writes only the names; the target keeps whatever password it already had.
     */
    public void copy(ServiceBindingConfig.IdentityAssociation confIface) {
        confIface.setIdentityName(identityName);
        confIface.setProviderName(providerName);
    }

    /**
     * With copyPass false the target's password is set to null, unlike the two-argument copy,
     * which leaves it untouched.
     */
    public void copy(ServiceBindingConfig.IdentityAssociation confIface, boolean copyPass) {
        confIface.setIdentityName(identityName);
        confIface.setProviderName(providerName);

        if (copyPass) {
            confIface.setPassword(password);
        } else {
            confIface.setPassword(null);
        }
    }
}
