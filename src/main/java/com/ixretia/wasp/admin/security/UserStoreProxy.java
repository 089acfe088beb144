/*
 * Presents a remote SecureService as a UserStore. Property values cross the service as byte arrays
 * or UserProperty arrays. They are encoded and decoded with serializers from a local user store
 * obtained from PStore, which is fetched lazily and cached, together with the set of attribute
 * names it supports. Reads send that supported set along with the request. Writes log a warning
 * for any property types the server reports as unsupported instead of failing. Deleting a user
 * also fires the base class delete-user event.
 */
package com.ixretia.wasp.admin.security;

import com.garnetor.debug.Category;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.garnetor.security.pstore.AbstractUserStore;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.pstore.UserStoreSource;
import org.garnetor.util.RuntimeWrappedException;

public class UserStoreProxy extends AbstractUserStore {

	private static final Category cat = Category.getCategory(UserStoreProxy.class.getName());
	
	SecureService service;
	
	/**
	 * The local store used for serializers; it stays null until the first getUserStore call and is
	 * then reused.
	 */
	UserStore userStore;
	/**
	 * The attribute names the local store supports. The set is built once, so later changes to the
	 * store's attributes are not picked up.
	 */
	HashSet supported;
	
	public UserStoreProxy(SecureService service) {
		this.service=service;
	}
	
	protected UserStore getUserStore() {
		try {
			// The lazy initialisation is unsynchronised, so concurrent first calls may each call
			// PStore.getInstance.
			if (userStore == null) {
				userStore = PStore.getInstance(null).getUserStore();
			}
			return userStore;
		} catch (BadPasswordException e) {
			cat.error("Unable to get user store instance:",e);
			throw new RuntimeWrappedException("Unable to get user store instance:",e);
		}
	}
	
	protected HashSet getSupported() {
		if (supported == null) {
			Iterator it = getUserStore().getSupportedAttributes();
			supported = new HashSet();
			while (it.hasNext()) {
				supported.add(it.next());
			}
		}
		return supported;
	}
	
	public void deleteUser(String userId) throws UserStoreException {
		service.deleteUser(userId);
		// The event fires only after service.deleteUser returns normally; if the service throws,
		// listeners are not notified.
		fireDeleteUserAction(userId);
	}

	 public Map getUserProperties(String userId) throws UserStoreException {
		 UserStore userStore = getUserStore();
		 UserProperty[] props = service.getUserProperties(userId, getSupported());
		 // Passes null where UserIteratorImpl.next passes a set for undecodable keys, so none are
		 // reported here.
		 HashMap result = SecureServiceImpl.arrayToMap(userStore, props, null);
		 return result;
	 }

	 public Object getUserProperty(String userId, String key)
			 throws UserStoreException {
		 UserStore userStore = getUserStore();
		 byte[] value = service.getUserProperty(userId, key, getSupported());
		 PropertySerializer ser = userStore.getPropertySerializer(key);
		 // A null byte array from the service yields null without the serializer being used.
		 if (value != null) {
			 return ser.decode(value);
		 } else {
			 return null;
		 }
	 }

	 public void removeUserProperty(String userId, String key)
			 throws UserStoreException {
		 service.removeUserProperty(userId, key);
	 }

	 public void setUserProperties(String userId, Map properties)
			 throws UserStoreException {
		 UserStore userStore = getUserStore();
		 UserProperty[] result = SecureServiceImpl.mapToArray(userStore, properties, null);
		 // The service returns the property types it did not accept. A null or empty set means all
		 // were accepted; otherwise only a warning is logged and the call still succeeds.
		 HashSet unsupported = service.setUserProperties(userId, result);
		 if (unsupported != null && unsupported.size() > 0 ) {
			 cat.warn("Server does not support these property types: "+unsupported);
		 }
	 }


	public void setUserProperties(String userId, UserProperty[] properties) throws UserStoreException {
		HashSet unsupported = service.setUserProperties(userId, properties);
		if (unsupported != null && unsupported.size() > 0 ) {
			cat.warn("Server does not support these property types: "+unsupported);
		}
	}

	 public void setUserProperty(String userId, String key, Object value)
			 throws UserStoreException {
		 byte[] data;
		 // A null value is sent as null data without consulting any serializer, so a key with no
		 // serializer can still be cleared.
		 if (value != null) {
			 data = getUserStore().getPropertySerializer(key).encode(value);
		 } else {
			 data=null;
		 }
		 boolean supported = service.setUserProperty(userId, key, data);
		 if (!supported) {
			 cat.warn("Server does not support property type: "+ key);
		 }
	 }

	 /**
	  * Iterates a set of RawUserEntry objects in HashSet order. Each next call eagerly decodes
	  * that entry's properties into a map, logs any keys that could not be decoded, and returns a
	  * UserEntry backed by that map.
	  */
	 protected class UserIteratorImpl implements UserIterator {

		 Iterator it;

		 public UserIteratorImpl(HashSet rawSet) {
			 it = rawSet.iterator();
		 }

		 public boolean hasNext() {
			 return it.hasNext();
		 }

		 public UserEntry next() throws NoSuchElementException {
			 RawUserEntry entry = (RawUserEntry)it.next();
			 final String userId = entry.getUserId();
			 HashSet unsup = new HashSet();
			 final Map map = SecureServiceImpl.arrayToMap(getUserStore(), entry.getProperties(), unsup);
			 if (unsup.size() >0) {
				 cat.warn("Unable to decode properties:"+unsup);
			 }
			 // The anonymous entry captures final copies of the id and the decoded map, so it
			 // stays valid after the iterator moves on.
			 return new UserEntry() {
					public String getUserId() {
						return userId;
					}
					public Map getProperties() {
						return map;
					}
					public Object getProperty(String key) {
						return map.get(key);
					}
			 };
		 }
	 }

	 public UserIterator getUsers() {
		 return new UserIteratorImpl(service.getUsers(getSupported()));
	 }


	 public String[] getUserIds() {
		 return service.getUserIds();
	 }

	 /**
	  * Returns the intersection of the attributes supported locally and remotely. For example,
	  * local {a,b,c} and service {b,c,d} give {b,c}. The local side is read through
	  * SecureServiceImpl.getUserStore(), not the cached getUserStore().
	  */
	 public Iterator getSupportedAttributes() {
		 HashSet serviceSet = service.getSupportedAttributes();
		 HashSet resultSet = new HashSet();
		 Iterator it = SecureServiceImpl.getUserStore().getSupportedAttributes();
		 while (it.hasNext()) {
		   Object attribute = it.next();
		   if (serviceSet.contains(attribute)) {
		       resultSet.add(attribute);
		   }
		 }
		 return resultSet.iterator();
	 }

	 /**
	  * Always throws, so the store behind this proxy cannot be replaced through this method.
	  */
	 public void setUserStoreSource(UserStoreSource source) {
		 throw new RuntimeException("Unsupported!");
	 }

	 /**
	  * Serializers are read and written on SecureServiceImpl.getUserStore(), while encoding and
	  * decoding in this class use getUserStore() from PStore.
	  */
	 public PropertySerializer getPropertySerializer(String propertyKey) throws UserStoreException {
		 return SecureServiceImpl.getUserStore().getPropertySerializer(propertyKey);
	 }

	 public void setPropertySerializer(String propertyKey, PropertySerializer serializer) throws UserStoreException {
		 SecureServiceImpl.getUserStore().setPropertySerializer(propertyKey, serializer);
	 }

	 public boolean hasUser(String userId, Map filter) {
		 UserStore userStore = getUserStore();
		 
		 // The filter map is encoded into a UserProperty array with the local serializers before
		 // being sent, the same way getUsers(Map) prepares its filter.
		 return service.hasUser(userId, SecureServiceImpl.mapToArray(userStore,filter, null));
	 }

	 public UserIterator getUsers(Map filter) {
		 UserProperty[] array = SecureServiceImpl.mapToArray(getUserStore(), filter, null);
		 return new UserIteratorImpl(service.getUsers(array));
	 }


}
