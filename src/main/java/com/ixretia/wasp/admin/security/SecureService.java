package com.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.UserStoreException;

/**
 * The server's security administration: the updateable policy and its roles, the invoke rights on
 * the operations of an endpoint, the user store and the key store.
 *
 * @see SecureServiceImpl
 */
public interface SecureService {

   boolean isUpdatable();

   void addPermissions(WrappedCodeSource cSource, WrappedPrincipal principal, WrappedPermissionCollection permissions) throws AccessControlException;

   boolean addPermission(WrappedCodeSource cSource, WrappedPrincipal principal, WrappedPermission permission) throws AccessControlException;

   boolean removePermission(WrappedCodeSource cSource, WrappedPrincipal principal, WrappedPermission permission) throws AccessControlException;

   WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource cSource, WrappedPrincipal principal, boolean roleInheritted) throws AccessControlException;

   WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource cSource, WrappedPrincipal principal) throws AccessControlException;

   /**
    * WrappedPrincipals of everyone granted anything.
    */
   LinkedList getPrincipalEntries() throws AccessControlException;

   LinkedList getPrincipalEntries(WrappedPermission perm) throws AccessControlException;

   Set getPrincipalsGrantedWithPermission(WrappedPermission perm) throws AccessControlException;

   boolean isRoleManager();

   LinkedList getRoleNames();

   WrappedPermissionCollection getRolePermissions(String roleName);

   boolean addPermissionToRole(String roleName, WrappedPermission permission);

   boolean assignRole(WrappedCodeSource cSource, WrappedPrincipal principal, String roleName);

   boolean removePermissionFromRole(String roleName, WrappedPermission permission);

   /**
    * RawUserEntry of every user, with the properties whose names are in supported.
    */
   HashSet getUsers(HashSet supported);

   HashSet getUsers(UserProperty[] filter);

   String[] getUserIds();

   void addUser(String userId) throws UserStoreException;

   void deleteUser(String userId) throws UserStoreException;

   UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException;

   byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException;

   /**
    * Returns the names of the properties that the store does not support.
    */
   HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException;

   boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException;

   void removeUserProperty(String userId, String key) throws UserStoreException;

   HashSet getSupportedAttributes();

   boolean hasUser(String userId, UserProperty[] filter);

   boolean containsAlias(String alias);

   String getAlias(Certificate cert);

   String[] getAliases();

   AliasEntry[] getAliasEntries();

   void deleteEntry(String alias) throws KeyStoreException;

   Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException;

   boolean isKeyEntry(String alias);

   void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException;

   void setKeyEntry(String alias, String password, Key key, Certificate[] chain) throws BadPasswordException, KeyStoreException;

   Certificate[] getCertificateChain(String alias) throws KeyStoreException;

   KeyEntry getKeyEntry(String alias) throws KeyStoreException;

   void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain) throws KeyStoreException, BadPasswordException;

   void setKeyStoreSoure(KeyStoreSource source);

   /**
    * For each operation of the endpoint's WSDL, by method id, the Set of names of the principals
    * that may invoke it.
    */
   Map getPrincipalNames(String serviceBindingId, String wsdlUrl, String serviceAddress) throws AccessControlException;

   /**
    * Applies, by method id, Sets of Operation; returns the operations that failed.
    */
   Map setPrincipalNames(String serviceBindingId, Map map) throws AccessControlException;
}
