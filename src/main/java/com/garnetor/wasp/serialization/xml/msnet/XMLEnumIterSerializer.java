/*
 * Serializes an enumeration-like object whose items are reached only through the abstract hasNext
 * and next, writing it as an element with an xsi:type attribute followed by its items.
 * grabReferences must run first: it drains the items into a static cache keyed by the object's
 * identity, turns the cached list into an array, and registers the items' references. serialize
 * then reads that array, drops the cache entry and hands the items to SerializationHelper; when
 * there is no cache entry it walks hasNext and next itself.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;

public abstract class XMLEnumIterSerializer implements XMLSerializer {

    /**
     * Shared by every subclass and every thread; a value is an ArrayList while items are being
     * gathered and an Object[] once listCacheToArray has run.
     */
    static protected Map cachedEnumIters = Collections.synchronizedMap(new HashMap());

    protected abstract boolean hasNext(Object data);
    protected abstract Object next(Object data);

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable configurable) {
    }

    /**
     * Serializes data to data writer. The items are taken from the cache
     * filled in <code>grabReferences</code>, or obtained by calling
     * <code>hasNext</code> and <code>next</code>, which subclasses implement.
     */
    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        try {
            Member m = context.getCurrentMember();
            QName schemaTypeQName = context.getCurrentConstructSchemaType().getName();
            dataWriter.enter(m.getName().getNamespaceURI(), m.getName().getLocalPart());
            String prefix = dataWriter.getPrefixForNamespace(schemaTypeQName.getNamespaceURI());
            dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type", prefix + ":" + schemaTypeQName.getLocalPart());
            
            SchemaContext.State state = context.enterCurrentMember();
            context.nextMember();          
            // Serialize items
            
            Object[] objs = getAllFromCache(data);
            removeDataFromCache(data); // after it is copied
            SerializationHelper.serialize(dataWriter, objs, context);

	    context.leave(state);
            dataWriter.leave();
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        Member m = context.getCurrentMember();
        // Items are collected only when registerReference returns null; for any other result the
        // object is left untouched and nothing is cached.
        if(context.registerReference(data, m.getType()) == null) {
            //cycle the enumeration data to store all items in the cache
        	while(hasNext(data)) {
            	Object o = next(data);
            	toCache(data/*need for key creation*/, o);
            }
            listCacheToArray(data);
        	
            // Entering the member and moving to the next one points the context at the item
            // member, the same position serialize uses when it writes the items.
            SchemaContext.State state = context.enterCurrentMember();
            context.nextMember();
            SerializationHelper.grabReferences(getAllFromCache(data), context);
            context.leave(state);
        }
    }
    
    private void listCacheToArray(Object data) {
    	ArrayList cachedItems = null;
    	String dataKey = toHashCodeString(data);
        if(cachedEnumIters.containsKey(dataKey)) {
        	cachedItems = (ArrayList)(cachedEnumIters.get(dataKey));
        	cachedEnumIters.put(dataKey,cachedItems.toArray());
        }
    }
    
    void removeDataFromCache(Object data) {
    	String dataKey = toHashCodeString(data);
        if(cachedEnumIters.containsKey(dataKey)) {
        	cachedEnumIters.remove(dataKey);
        }
    }
    
    /**
     * Returns the cached Object[] when present; otherwise it iterates the data directly and
     * returns null rather than an empty array when no items come out, so an empty enumeration
     * hands null to SerializationHelper.
     */
    Object[] getAllFromCache(Object data) {
    	String dataKey = toHashCodeString(data);
        if(cachedEnumIters.containsKey(dataKey)) {
        	Object[] ret = (Object[])(cachedEnumIters.get(dataKey));
            return ret;
        } else {
            //cycle the enumeration data to obtain all data to a list
            ArrayList items = new ArrayList();
        	while(hasNext(data)) {
            	Object item = next(data);
            	items.add(item);
            }
        	// change list into array
        	if(items.size() > 0) {
        		return items.toArray();
        	}
        }
    	return null;
    }
    
    private void toCache(Object data, Object item) {
    	ArrayList cachedItems = null;
    	if(cachedEnumIters.containsKey(toHashCodeString(data))) {
    		cachedItems = (ArrayList)(cachedEnumIters.get(toHashCodeString(data)));
        } else {
        	cachedItems = new ArrayList();
        	cachedEnumIters.put(toHashCodeString(data),cachedItems);
        }
        cachedItems.add(item);
    }
    
    /**
     * Builds the key from the class name and the identity hash in hex, so the key ignores equals
     * and hashCode; for example, identity hash 255 on a java.util.Vector gives
     * "java.util.Vector@ff".
     */
    private String toHashCodeString(Object data) {
        return data.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(data));
    }
    
}
