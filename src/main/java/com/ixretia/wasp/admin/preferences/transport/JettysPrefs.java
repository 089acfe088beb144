/*
 * Adds HTTPS settings, namely an alias, a password and a client-authentication flag, on top of
 * JettyPrefs. Each constructor first lets JettyPrefs load and check the HTTP values, then reads
 * its own three. It then reruns checkAllValues with six arguments, which repeats the four HTTP
 * checks before checking alias and password. Because getInvalidValuePrefix is overridden, errors
 * raised for this class, including those from JettyPrefs' checks, begin with the HTTPS prefix.
 */
package com.ixretia.wasp.admin.preferences.transport;

import com.ixretia.wasp.admin.utils.ComparsionHelper;

import org.garnetor.transport.config.HttpsServerConfig;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class JettysPrefs extends JettyPrefs {
    public static final TaggedValueTempl tvALIAS = new TaggedValueTempl("alias", TaggedValue.STRING, "Alias", true);
    public static final TaggedValueTempl tvPASSWORD = new TaggedValueTempl("password", TaggedValue.STRING, "Password", true);
    public static final TaggedValueTempl tvNEED_CLIENT_AUTH = new TaggedValueTempl("needsClientAuth", TaggedValue.STRING, "Needs Client Authentication", true);

    public static final String INV_VALUE_PREFIX = "Https server transport - ";

    /**
     * alias and password have no initializer, so like needsClientAuth they start as null.
     */
    String alias;
    String password;
    Boolean needsClientAuth = null;

    public JettysPrefs() {
    }

    /**
     * JettyPrefs' constructor has already checked the four HTTP values; the call below checks them
     * again together with alias and password.
     */
    public JettysPrefs(TaggedStructure prefs) throws PreferencesException {
        super(prefs);
        alias = (String) prefs.readValue(tvALIAS);
        password = (String) prefs.readValue(tvPASSWORD);
        needsClientAuth = (Boolean) prefs.readValue(tvNEED_CLIENT_AUTH);

        checkAllValues(port, minThreads, maxThreads, maxReadTime, alias, password);
    }

    /**
     * alias and password are read outside any try block, so an exception from those getters leaves
     * the constructor. Only needsClientAuth falls back to null on failure.
     */
    public JettysPrefs(String key, HttpsServerConfig config, boolean isStarted) throws PreferencesException {
        super(key, config, isStarted);
        alias = config.getAlias();
        password = config.getPassword();
        try {
            needsClientAuth = new Boolean(config.getNeedsClientAuth());
        } catch (Exception e) {
        }

        checkAllValues(port, minThreads, maxThreads, maxReadTime, alias, password);
    }

    /**
     * Checks all six values before storing the HTTPS fields; needsClientAuth takes part in no
     * check.
     */
    public JettysPrefs(String key, String className, String classSpace, Integer port, Integer minThreads, Integer maxThreads,
                    Integer maxReadTime, String alias, String password, Boolean needsClientAuth, boolean isStarted) throws PreferencesException {
        super(key, className, classSpace, port, minThreads, maxThreads, maxReadTime, isStarted);

        checkAllValues(port, minThreads, maxThreads, maxReadTime, alias, password);

        this.alias = alias;
        this.password = password;
        this.needsClientAuth = needsClientAuth;
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * checkAlias and checkPassword accept every value, so setAlias and setPassword store anything
     * unless a subclass overrides those checks.
     */
    public void setAlias(String alias) throws PreferencesException {
        checkAlias(alias);
        this.alias = alias;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) throws PreferencesException {
        checkPassword(password);
        this.password = password;
    }

    public Boolean getNeedsClientAuth() {
        return this.needsClientAuth;
    }

    public void setNeedsClientAuth(Boolean needsClientAuth) {
        this.needsClientAuth = needsClientAuth;
    }

    /**
     * JettyPrefs and its superclass write first, and this method then adds the three HTTPS values
     * to the returned structure.
     */
    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
        prefs = super.toTaggedStructure(prefs);

        prefs.writeValue(tvALIAS, this.alias);
        prefs.writeValue(tvPASSWORD, this.password);
        prefs.writeValue(tvNEED_CLIENT_AUTH, this.needsClientAuth);

        return prefs;
    }

    public String toString() {
        // the password itself is masked so it does not end up in logs
        return "Jettys[" + super.toString() + 
               " alias:" + this.alias +
               " pass:" + (this.password == null ? null : "****") +
               " needCA" + this.needsClientAuth + "]";
    }

    /**
     * Requires a JettysPrefs instance and JettyPrefs equality, then compares alias, password and
     * needsClientAuth through ComparsionHelper.equals.
     */
    public boolean equals(Object o) {
        if (o instanceof JettysPrefs) {        
            JettysPrefs tmp = (JettysPrefs) o;
            return super.equals(o) &&
                    ComparsionHelper.equals(tmp.getAlias(), this.alias) &&
                    ComparsionHelper.equals(tmp.getPassword(), this.password) &&
                    ComparsionHelper.equals(tmp.getNeedsClientAuth(), this.needsClientAuth);
        }
        return false;
    }

    /**
     * Adds only alias's hash, or 0 for null, to the JettyPrefs hash. Password and needsClientAuth
     * affect equals but not the hash.
     */
    public int hashCode() {
        return super.hashCode() + (alias == null ? 0 : alias.hashCode());
    }

    /**
     * Overloads rather than overrides the four-argument version, so JettyPrefs' constructors still
     * call their own four-argument check.
     */
    protected void checkAllValues(Integer port, Integer minThreads, Integer maxThreads, 
                                  Integer maxReadTime, String alias, String password)
            throws PreferencesException {    
        super.checkAllValues(port, minThreads, maxThreads, maxReadTime);
        checkAlias(alias);
        checkPassword(password);
    }

    /**
     * The empty bodies accept every alias and password, null included. Because they are protected,
     * a subclass can add rules that the setters and checkAllValues will pick up.
     */
    protected void checkAlias(String alias) throws PreferencesException {
    }

    protected void checkPassword(String password) throws PreferencesException {
    }

    /**
     * This override is also used by JettyPrefs' checks, even while JettyPrefs' constructor runs,
     * so port and thread errors for this class carry the HTTPS prefix.
     */
    protected String getInvalidValuePrefix() {
        return INV_VALUE_PREFIX;
    }
    
}
