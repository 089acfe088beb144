/*
 * Holds the security module settings of the admin preferences: a set of providers, one initiating
 * provider, a set of accepting providers, and nested policy, access controller and store
 * parameters, plus properties handled by the parent class. It is filled either from a stored
 * TaggedStructure or from a SecurityModuleConfig, and it is written back with toTaggedStructure,
 * where initiating and accepting providers are stored only by name. Alongside the provider set it
 * keeps a derived array and a name-to-provider map. Alongside the accepting set it keeps an array
 * of names, and the setters rebuild these derived values. Names resolve through the map, so the
 * map must be built before any initiating or accepting name is looked up.
 */
package com.ixretia.wasp.admin.preferences.security;

import com.ixretia.wasp.admin.utils.ComparsionHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.TaggedList;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

/**
 * Contains security settings for prefference database.
 */
public class SecurityPrefs extends PropertyHolder implements Serializable, SecurityModuleConfig {

    public static final TaggedValueTempl tvPROVIDERS =
        new TaggedValueTempl("providers",
                             TaggedValue.LIST, "Security Providers");

    public static final TaggedValueTempl tvPROPERTIES =
        new TaggedValueTempl("properties",
                             TaggedValue.LIST, "Properties");

    public static final TaggedValueTempl tvUPDATEABLE_POLICY =
        new TaggedValueTempl("updateablePolicy",
                             TaggedValue.STRUCTURE, "Updateable Policy");

    public static final TaggedValueTempl tvACCESS_CONTROLLER =
        new TaggedValueTempl("accessController",
                             TaggedValue.STRUCTURE, "Access Controller");

    public static final TaggedValueTempl tvPSTORE_INIT_PARAMS =
        new TaggedValueTempl("pstoreInitParams",
                             TaggedValue.STRUCTURE, "PStore Init Parameters");

    public static final TaggedValueTempl tvPROVIDER =
        new TaggedValueTempl("provider",
                             TaggedValue.STRUCTURE, "Security Provider");

    public static final TaggedValueTempl tvINITIATING =
        new TaggedValueTempl("initiatingSp",
                             TaggedValue.STRING, "Initiating Security Provider Name");

    public static final TaggedValueTempl tvACCEPTING =
        new TaggedValueTempl("acceptingSp",
                             TaggedValue.LIST, "Accepting Security Providers");

    public static final TaggedValueTempl tvACCEPTING_NAME =
        new TaggedValueTempl("acceptingSpName",
                             TaggedValue.STRING, "Accepting Security Provider Name");





    /**
     * Master collection of providers. toTaggedStructure writes each element and casts it to
     * SecurityProviderPrefs, so members must be that type.
     */
    Set securityProviders;
    /**
     * Array form of the provider set returned by getSecurityProviders. initArray rebuilds it, and
     * after setSecurityProviders it is the caller's own array.
     */
    SecurityProvider[] array;
    /**
     * Maps provider name to provider and is built by initMapping. Providers with the same name but
     * different classes are distinct set members, and only the last one iterated keeps the key.
     */
    HashMap mapping;
    /**
     * May be null. The name-based setter only accepts providers found in the mapping.
     */
    SecurityProvider initiatingSp;
    Set acceptingSp;
    /**
     * Names of the accepting providers in the set's iteration order, rebuilt by initAccpeting.
     * After setAcceptingSecurityProviders it is the caller's array, which may also hold names that
     * matched no provider.
     */
    String[] acceptingNames;
    UpdateablePolicyPrefs updateablePolicy;
    AccessControllerPrefs accessController;
    PStoreInitParamsPrefs pstoreInitParams;


    /**
     * Only the mapping, the provider set and the accepting set are created here. The array and
     * names stay null until set.
     */
    public SecurityPrefs() {
        mapping = new HashMap();
        securityProviders = new HashSet();
        acceptingSp = new HashSet();
    }

    /**
     * All state, including the mapping and both sets, is created by init.
     */
    public SecurityPrefs(TaggedStructure prefs) {
        init(prefs);
    }

    /**
     * Throws when the config names an initiating or accepting provider that is absent from its own
     * provider list.
     */
    public SecurityPrefs(SecurityModuleConfig config)
        throws AdminServiceException {
        init(config);
    }


    /**
     * The given sets are kept by reference. The provider set must be non-null because initArray
     * reads its size. initiatingSp is neither checked against the set nor added to it.
     */
    public SecurityPrefs(Set securityProviders,
                         SecurityProvider initiatingSp,
                         Set acceptingSp) {

        this.securityProviders = securityProviders;
        this.initiatingSp = initiatingSp;
        if (acceptingSp == null) {
            this.acceptingSp = new HashSet();
        } else {
            this.acceptingSp = acceptingSp;
        }

        // The array and mapping come from the same set, and the accepting names come from the
        // accepting set, which is empty when null was passed.
        initArray(securityProviders);
        initMapping(securityProviders);
        initAccpeting(this.acceptingSp);
    }


    /**
     * Rebuilds the state from stored preferences. Nested structures that are absent leave their
     * fields untouched. The provider and accepting lists are dereferenced without a null check, so
     * both must be present.
     */
    public void init(TaggedStructure prefs) {
        super.init((TaggedList)prefs.readValue(tvPROPERTIES));
        TaggedStructure tmpS;

        tmpS = (TaggedStructure) prefs.readValue(tvUPDATEABLE_POLICY);
        if (tmpS != null) {
            updateablePolicy = new UpdateablePolicyPrefs(tmpS);
        }

        tmpS = (TaggedStructure) prefs.readValue(tvACCESS_CONTROLLER);
        if (tmpS != null) {
            accessController = new AccessControllerPrefs(tmpS);
        }

        tmpS = (TaggedStructure) prefs.readValue(tvPSTORE_INIT_PARAMS);
        if (tmpS != null) {
            pstoreInitParams = new PStoreInitParamsPrefs(tmpS);
        }

        TaggedList provs = (TaggedList) prefs.readValue(tvPROVIDERS);
        Iterator it;

        it = provs.getList().iterator();

        // A new set replaces any earlier one, so calling init twice does not merge providers.
        securityProviders = new HashSet();

        TaggedValue tmp;
        SecurityProvider prov;

        while(it.hasNext()) {
            tmp = (TaggedValue) it.next();
            prov = new SecurityProviderPrefs((TaggedStructure)tmp.getValue(tvPROVIDER));
            securityProviders.add(prov);
        }

        // The mapping must exist before the initiating and accepting names below are resolved.
        initArray(securityProviders);
        initMapping(securityProviders);

        String tmpStr = (String) prefs.readValue(tvINITIATING);
        if (tmpStr == null) {
            initiatingSp = null;
        } else {
            // A stored name that matches no provider yields null here, which silently clears the
            // initiating provider. init(SecurityModuleConfig) throws in the same case.
            initiatingSp = (SecurityProvider) mapping.get(tmpStr);
        }

        TaggedList acce = (TaggedList) prefs.readValue(tvACCEPTING);

        it = acce.getList().iterator();
        acceptingSp = new HashSet();
        while(it.hasNext()) {
            tmp = (TaggedValue) it.next();
            // Each entry holds one name, and names without a provider are skipped. For example,
            // stored names a and b with only a known leave a one-element set.
            prov = (SecurityProvider) mapping.get(tmp.getValue(tvACCEPTING_NAME));
            if (prov != null) {
                acceptingSp.add(prov);
            }
        }

        // Names are regenerated from the resolved set, so skipped names do not reach
        // acceptingNames.
        initAccpeting(acceptingSp);
    }


    /**
     * Converts a module config, copying each provider's name and class into a new
     * SecurityProviderPrefs. An unknown initiating or accepting name throws AdminServiceException
     * after the providers, array and mapping have already been replaced.
     */
    public void init(SecurityModuleConfig config)
        throws AdminServiceException {

        super.init(config.getProperties());

        // ixretia server security providers
        SecurityProvider[] provs = config.getSecurityProviders();
        securityProviders = new HashSet();
        // populate security providers
        SecurityProvider prov;
        for (int i = 0; i < provs.length; i++) {
            prov = new SecurityProviderPrefs(provs[i]);
            securityProviders.add(prov);
        }

        // init array
        initArray(securityProviders);
        // init mapping
        initMapping(securityProviders);

        // initiating provider
        String s = config.getInitiatingSecurityProvider();
        if (s != null) {
            // This cast holds because the mapping was just built only from SecurityProviderPrefs
            // instances.
            prov = (SecurityProviderPrefs) mapping.get(s);
            if (prov == null) {
                throw new AdminServiceException("No such provider! initiatingProvide = " + s);
            } else {
                initiatingSp = prov;
            }
        } else {
            initiatingSp = null;
        }


        // accepting providers
        String[] accSp = config.getAcceptingSecurityProviders();
        // populate accepting providers
        acceptingSp = new HashSet();
        // The accepting array must be non-null. An empty array gives an empty accepting set and an
        // empty name array.
        for (int i = 0; i < accSp.length; i++) {
            s = accSp[i];
            prov = (SecurityProviderPrefs) mapping.get(s);
            if (prov == null) {
                throw new AdminServiceException("No such provider! acceptingProvide = " + s);
            } else {
                acceptingSp.add(prov);
            }
        }

        initAccpeting(acceptingSp);

        // updateable policy
        UpdateablePolicy policyConf = config.getUpdateablePolicy();
        // A null part of the config keeps whatever value the field already had rather than
        // clearing it.
        if (policyConf != null) {
            updateablePolicy = new UpdateablePolicyPrefs(policyConf);
        }

        // access controller
        AccessController accConf = config.getAccessController();
        if (accConf != null) {
            accessController = new AccessControllerPrefs(accConf);
        }

        // pstore init params
        PStoreInitParams psConf = config.getPStoreInitParams();
        if (psConf != null) {
            pstoreInitParams = new PStoreInitParamsPrefs(psConf);
        }
    }


    /**
     * Replaces the map on each call. Keys come from getProviderName, so a provider with a null
     * name is stored under a null key, which HashMap allows.
     */
    protected void initMapping(Set securityProviders) {
        Iterator it = securityProviders.iterator();

        mapping = new HashMap();

        while(it.hasNext()) {
            SecurityProvider prov = (SecurityProvider) it.next();
            mapping.put(prov.getProviderName(), prov);
        }
    }

    protected void initArray(Set securityProviders) {
        // The array is sized exactly to the set, so toArray fills this array in place, in the
        // set's iteration order.
        array = new SecurityProvider[securityProviders.size()];
        securityProviders.toArray(array);
    }


    /**
     * Names follow the set's iteration order, not any order they were given in. For example, a set
     * of two providers yields a two-element array.
     */
    protected void initAccpeting(Set providers) {
        acceptingNames = new String[providers.size()];
        Iterator it = providers.iterator();
        int i = 0;

        // prepare accepting security providers names
        while (it.hasNext()) {
            SecurityProvider prov = (SecurityProvider) it.next();
            acceptingNames[i++] = prov.getProviderName();
        }
    }


    /**
     * Writes the state into prefs and returns the same object. Members of both sets are cast to
     * SecurityProviderPrefs. Initiating and accepting providers are saved only by name, which init
     * later resolves through the mapping.
     */
    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {

        TaggedList list = new TaggedList();
        list = properties.toTaggedList(list);
        prefs.writeValue(tvPROPERTIES, list);

        TaggedList provs = new TaggedList();

        Iterator it = securityProviders.iterator();
        SecurityProviderPrefs prov;

        while(it.hasNext()) {
            prov = (SecurityProviderPrefs) it.next();
            TaggedStructure tmpPrefs = new TaggedStructure();
            tmpPrefs = prov.toTaggedStructure(tmpPrefs);
            provs.add(tvPROVIDER, tmpPrefs);
        }

        prefs.writeValue(tvPROVIDERS, provs);

        String name = null;
        if (initiatingSp != null) {
            name = initiatingSp.getProviderName();
        }
        // A null name is written when there is no initiating provider, and init reads it back as
        // no initiating provider.
        prefs.writeValue(tvINITIATING, name);



        TaggedList acce = new TaggedList();
        prefs.writeValue(tvACCEPTING, acce);

        it = acceptingSp.iterator();
        while (it.hasNext()) {
            prov = (SecurityProviderPrefs) it.next();
            // A null member of the accepting set is written as a null name.
            if (prov != null) {
                name = prov.getProviderName();
            } else {
                name = null;
            }
            acce.add(tvACCEPTING_NAME, name);
        }


        TaggedStructure tmp;
        // Absent nested parts are written as null, and init treats null as absent and leaves the
        // field unset.
        if (updateablePolicy != null) {
            tmp = new TaggedStructure();
            tmp =  updateablePolicy.toTaggedStructure(tmp);
        } else {
            tmp = null;
        }
        prefs.writeValue(tvUPDATEABLE_POLICY, tmp);

        if (accessController != null) {
            tmp = new TaggedStructure();
            tmp =  accessController.toTaggedStructure(tmp);
        } else {
            tmp = null;
        }
        prefs.writeValue(tvACCESS_CONTROLLER, tmp);

        if (pstoreInitParams != null) {
            tmp = new TaggedStructure();
            tmp =  pstoreInitParams.toTaggedStructure(tmp);
        } else {
            tmp = null;
        }
        prefs.writeValue(tvPSTORE_INIT_PARAMS, tmp);

        return prefs;
    }


    public SecurityProvider newSecurityProvider() {
        // Returns an empty provider whose name and class are null, to be filled through its
        // setters.
        return new SecurityProviderPrefs();
    }

    /**
     * Get a set of security providers which can be used in accepting security
     * providers or initiating security providers.
     *
     * @return set of security providers
     */
    public Set getSecurityProvidersSet() {
        return securityProviders;
    }

    /**
     * Sets a set of security providers which can be used in accepting security
     * providers or initiating security providers.
     *
     * @param securityProviders set of security providers
     */
    public void setSecurityProvidersSet (Set securityProviders) {
        // Rebuilds the mapping and array from the new set but leaves the initiating and accepting
        // providers unchanged, even if they are no longer members.
        this.securityProviders = securityProviders;
        initMapping(securityProviders);
        initArray(securityProviders);
    }

    /**
     * Get security providers which can be used in accepting security
     * providers or initiating security providers.
     *
     * @return array of security providers
     */
    public SecurityProvider[] getSecurityProviders() {
        return array;
    }

    /**
     * Sets security providers which can be used in accepting security
     * providers or initiating security providers.
     *
     * @param provs array of security providers
     */
    public void setSecurityProviders (SecurityProvider[] provs) {
        // The caller's array becomes the array field. Duplicates in it collapse in the set but
        // remain in the array, and the accepting providers are not touched.
        array = provs;
        securityProviders = new HashSet();
        for (int i = 0; i < provs.length; i++) {
            securityProviders.add(provs[i]);
        }
        initMapping(securityProviders);
    }

    public SecurityProviderPrefs getInitiatingProvider() {
        return (SecurityProviderPrefs) initiatingSp;
    }

    public void setInitiatingProvider(SecurityProviderPrefs initiatingSp) {
        if (initiatingSp != null) {
            // The provider is added to the set so toTaggedStructure writes it out. The mapping and
            // array are rebuilt to include it.
            securityProviders.add(initiatingSp);
            initArray(securityProviders);
            initMapping(securityProviders);
        }
        this.initiatingSp = initiatingSp;
    }

    /**
     * Get a name of a security provider used in initiating secuirty
     * processing.
     *
     * @return name of a security provider
     */
    public String getInitiatingSecurityProvider() {
        if (initiatingSp != null) {
            return initiatingSp.getProviderName();
        }
        return null;
    }

    /**
     * Set a name of a security provider used in initiating secuirty
     * processing.
     *
     * @param providerName of a security provider
     */
    public void setInitiatingSecurityProvider(String providerName) {

        // Null clears the choice. A name missing from the mapping leaves the current provider
        // unchanged without any error.
        if (providerName == null) {
            initiatingSp = null;
            return;
        }

        SecurityProvider prov = (SecurityProvider) mapping.get(providerName);

        if (prov != null) {
            initiatingSp = prov;
        }
    }

    /**
     * Get a set of security providers used in accepting security challenges.
     *
     * @return set of security providers
     */
    public Set getAcceptingSecurityProvidersSet() {
        return acceptingSp;
    }

    /**
     * Sets a set of security providers which can be used in accepting security
     * challenges.
     *
     * @param acceptingSp set of security providers
     */
    public void setAcceptingSecurityProvidersSet(Set acceptingSp) {
        // The new set is stored by reference and its names recomputed. Its members need not belong
        // to the provider set.
        this.acceptingSp = acceptingSp;
        initAccpeting(acceptingSp);
    }

    /**
     * Get a names of security providers used in accepting security challenges.
     *
     * @return array of security provider's names
     */
    public String[] getAcceptingSecurityProviders() {
        return acceptingNames;
    }

    /**
     * Sets a security providers which can be used in accepting security
     * challenges.
     *
     * @param names Security provider's names
     */
    public void setAcceptingSecurityProviders(String[] names) {
        // The given array becomes acceptingNames as is, while the set keeps only names found in
        // the mapping. With names x and y and only x known, the array keeps both and the set holds
        // one provider. The array must be non-null.
        acceptingNames = names;
        acceptingSp = new HashSet();
        for (int i = 0; i < names.length; i++) {
            SecurityProvider prov = (SecurityProvider) mapping.get(names[i]);
            if (prov != null) {
                acceptingSp.add(prov);
            }
        }
    }

    public boolean isInitiating(SecurityProviderPrefs provider) {
        // Calls equals on the argument, so a null argument throws NullPointerException. With no
        // initiating provider the result is false.
        return provider.equals(initiatingSp);
    }

    public boolean isAccepting(SecurityProviderPrefs provider) {
        // Uses set membership, so a provider matches when both its name and class are equal.
        return acceptingSp.contains(provider);
    }

    public UpdateablePolicy getUpdateablePolicy() {
        return updateablePolicy;
    }

    public UpdateablePolicyPrefs getUpdateablePolicyPrefs() {
        return updateablePolicy;
    }

    public void setUpdateablePolicy(UpdateablePolicyPrefs updateablePolicy) {
        this.updateablePolicy = updateablePolicy;
    }


    public AccessController getAccessController() {
        return accessController;
    }

    public AccessControllerPrefs getAccessControllerPrefs() {
        return accessController;
    }

    public void setAccessContorller(AccessControllerPrefs accessController) {
        this.accessController = accessController;
    }

    public PStoreInitParams getPStoreInitParams() {
        return pstoreInitParams;
    }

    public PStoreInitParamsPrefs getPStoreInitParamsPrefs() {
        return pstoreInitParams;
    }

    public void setPStoreInitParams(PStoreInitParamsPrefs pstoreInitParams) {
        this.pstoreInitParams = pstoreInitParams;
    }


    /**
     * Compares only the provider set and the three nested parts. The initiating and accepting
     * choices and the properties take no part.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o instanceof SecurityPrefs) {
            SecurityPrefs tmp = (SecurityPrefs) o;
            return ComparsionHelper.equals(tmp.getSecurityProvidersSet(), securityProviders) &&
                    ComparsionHelper.equals(tmp.getUpdateablePolicy(), updateablePolicy) &&
                    ComparsionHelper.equals(tmp.getAccessController(), accessController) &&
                    ComparsionHelper.equals(tmp.getPStoreInitParams(), pstoreInitParams);
        } else {
            return false;
        }
    }


    public String toString() {
        return "SecurityPrefs["+
            "sp provs="+securityProviders+
            " initi = "+initiatingSp+
            " accepti = "+acceptingSp+
            ", "+updateablePolicy+
            " , "+accessController+
            " , "+pstoreInitParams+
            " sp]";
    }


    public int hashCode() {
        // Hashes only the provider set, which equals also compares, so equal objects share a hash.
        return securityProviders == null ? 0 : securityProviders.hashCode();
    }

}
