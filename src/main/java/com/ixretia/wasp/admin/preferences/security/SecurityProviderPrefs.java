/*
 * Describes one security provider as a name plus an implementation class name. It can be built
 * empty, from a config provider, from the two strings, or from a stored TaggedStructure, and it is
 * written back with toTaggedStructure. Both fields are public and may be null. Equality requires
 * both name and class to match, while the hash uses only the class, so equal objects hash alike.
 */
package com.ixretia.wasp.admin.preferences.security;

import com.ixretia.wasp.admin.utils.ComparsionHelper;

import java.io.Serializable;

import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

/**
 * Security Provider data definition for admin preferences.
 */
public class SecurityProviderPrefs implements Serializable, SecurityModuleConfig.SecurityProvider {

    public static final TaggedValueTempl tvPROVIDER_NAME =
        new TaggedValueTempl("providerName",
                             TaggedValue.STRING, "Name");

    public static final TaggedValueTempl tvPROVIDER_CLASS =
        new TaggedValueTempl("providerClass",
                             TaggedValue.STRING, "Implementation Class");

    public String providerName;
    public String providerClass;

    public SecurityProviderPrefs() {

    }

    /**
     * Copies the name and class from prov, so later setter calls here do not affect prov.
     */
    public SecurityProviderPrefs(SecurityModuleConfig.SecurityProvider prov) {
        providerName = prov.getProviderName();
        providerClass = prov.getProviderClass();
    }

    public SecurityProviderPrefs(String providerName, String providerClass) {
        this.providerName = providerName;
        this.providerClass = providerClass;
    }

    public SecurityProviderPrefs(TaggedStructure prefs) {

        providerName = (String) prefs.readValue(tvPROVIDER_NAME);
        providerClass = (String) prefs.readValue(tvPROVIDER_CLASS);
    }


    /**
     * Writes both values, even when null, and returns the same structure it was given.
     */
    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {

        prefs.writeValue(tvPROVIDER_NAME, providerName);
        prefs.writeValue(tvPROVIDER_CLASS, providerClass);

        return prefs;
    }



    /**
     * Get a security provider's name.
     *
     * @return provider's name
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * Sets a security provider's name.
     *
     * @param providerName provider's name
     */
    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Get a security provider's implementation class name.
     *
     * @return provider's implementation class
     */
    public String getProviderClass() {
        return providerClass;
    }

    /**
     * Sets a security provider's implementation class name.
     *
     * @param providerClass provider's implementation class name
     */
    public void setProviderClass(String providerClass) {
        this.providerClass = providerClass;
    }

    public String toString() {
        return "SecProv("+providerName+":"+providerClass+")";
    }

    public boolean equals(Object o) {
        if(o==null) return false;
        // Identical references return true at once. Otherwise name and class are both compared
        // through ComparsionHelper.
        if(o==this) return true;

        if (o instanceof SecurityProviderPrefs) {
            SecurityProviderPrefs tmp = (SecurityProviderPrefs) o;
            return ComparsionHelper.equals(providerName, tmp.providerName) &&
                    ComparsionHelper.equals(providerClass, tmp.providerClass);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Providers that share a class but differ in name hash alike yet remain distinct HashSet
        // members. A null class hashes to zero.
        return providerClass == null ? 0 : providerClass.hashCode();
    }
}
