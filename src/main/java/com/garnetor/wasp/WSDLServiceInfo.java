/*
 * Answers SOAP metadata for one WSDL service: its documentation, qualified name, per-port info
 * objects and parsed XML schemas. Port info objects are built lazily as WSDLPortInfo and cached by
 * port name, so getPortInfo, getPortInfos and the port-type lookup share one map; the port-type
 * lookup caches only port names and resolves each one through getPortInfo. Schemas are parsed from
 * the WSDL definition by prepareSchema or supplied through setSchema, stored under a key of
 * serialization id and encoding URI, read back with getSchema and dropped per serialization id by
 * clean. Every method that touches these caches is synchronized on this.
 */
package com.garnetor.wasp;

import com.garnetor.util.xml.DOMWriter;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;

/** Default implementation of ServiceInfo, generated from wsdl
*/

public class WSDLServiceInfo implements SOAPServiceInfo
{
   Definition definition;
   Service service;
   String documentation;

   //synch on 'this'
   Map portNameToPortInfo = new HashMap ();
   /**
    * Maps a port type QName to the names of ports whose binding uses it; an empty array is cached
    * as well, so a port type with no ports is scanned only once.
    */
   Map portTypeNameToPortInfoNames = new HashMap ();

   //synch on 'this'
   SOAPPortInfo[] portInfos;

   //synch on 'this'
   public Map preparedSchemas = new HashMap (19);
   /**
    * Reusable probe key: getSchema and prepareSchema overwrite its fields for lookups instead of
    * allocating, which relies on those methods being synchronized.
    */
   private PreparedSchemaKey lookupKey = new PreparedSchemaKey();

   public WSDLServiceInfo (Definition definition, Service service) throws SchemaException
   {
      this.definition = definition;
      this.service = service;
      // Serialized once here, so getDocumentation returns the same string on every call.
      documentation = DOMWriter.serializeContent (service.getDocumentationElement(), true);
   }

   public String getDocumentation()
   {
      return documentation;
   }

   public QName getServiceQName()
   {
      return service.getQName();
   }

   //Returns portInfo (operations) for PortType (or null)
   public synchronized SOAPPortInfo[] getPortInfos (QName portTypeName)
   {
      if (portTypeName == null)
         return null;

      String[] names = (String[])portTypeNameToPortInfoNames.get (portTypeName);
      if (names == null)
      {
         //blocking :(
         Map servicePorts = service.getPorts();
         ArrayList retArrayList = new ArrayList();
         String currPortName;
         Port port;
         Iterator it;
         // Linear scan comparing each binding's port type QName; with ports A and B both bound to
         // port type P, P maps to [A, B] in the iteration order of the ports map.
         for (it = servicePorts.keySet().iterator() ; it.hasNext() ; )
         {
            currPortName = (String)it.next();
            port = (Port)servicePorts.get (currPortName);
            Binding binding = port.getBinding();
            PortType portType = binding.getPortType();
            if (portTypeName.equals (portType.getQName()))
               retArrayList.add (port.getName());
         }

         names = new String[retArrayList.size()];
         names = (String[]) retArrayList.toArray (names);
         portTypeNameToPortInfoNames.put (portTypeName, names);
      }

      SOAPPortInfo[] ret = new SOAPPortInfo[names.length];
      // Each name resolves through getPortInfo, so the returned objects come from the same
      // name-keyed cache other callers use.
      for (int i=0; i < names.length; i++)
         ret[i] = getPortInfo (names[i]);

      return ret;
   }

   public synchronized SOAPPortInfo[] getPortInfos()
   {
      // The array is built once and the same instance is returned on every later call, so callers
      // share it and must not modify it.
      if (portInfos != null)
         return portInfos;

      try
      {
         Map ports = service.getPorts();
         if (ports.size() == 0)
         {
            portInfos = new SOAPPortInfo[0];
            return portInfos;
         } else
         {
            SOAPPortInfo[] infos = new SOAPPortInfo[ports.size()];

            int i=0;
            for (Iterator it = ports.values().iterator(); it.hasNext();)
            {
               Port port = (Port)it.next();
               Binding binding = port.getBinding();
               SOAPPortInfo ret = new WSDLPortInfo (this, definition, service, port, binding, binding.getPortType());
               // Filling the name map here lets later getPortInfo calls reuse these objects
               // instead of building new ones.
               portNameToPortInfo.put (port.getName(), ret);
               infos[i++] = ret;
            }
            portInfos = infos;
            return portInfos;
         }
      } catch (SchemaException e)
      {
         // WSDLPortInfo throws the checked SchemaException, so it is wrapped to fit this method's
         // signature.
         throw new RuntimeWrappedException (e);
      }
   }

   /** Clean per serialization data */
   public synchronized void clean(String serializationID)
   {
      Set keys = preparedSchemas.keySet();
      // Matching keys are collected first and removed afterwards, because removing from the map
      // while iterating its key set would throw ConcurrentModificationException.
      List remove = new Vector();
      for (Iterator i = keys.iterator(); i.hasNext();)
      {
         PreparedSchemaKey pk = (PreparedSchemaKey)i.next();
         if (pk.serializationId.equals(serializationID)) remove.add(pk);
      }

      for (Iterator i = remove.iterator(); i.hasNext();)
      {
         preparedSchemas.remove(i.next());
      }
   }

   public synchronized SOAPPortInfo getPortInfo (String portName)
   {
      if (portName == null)
         return null;

      try
      {
         SOAPPortInfo ret = (SOAPPortInfo)portNameToPortInfo.get (portName);
         if (ret != null)
         {
            return ret;
         } else
         {
            // On a cache miss the port is read from the WSDL service and the result is stored, so
            // each port name ends up with one WSDLPortInfo.
            Port port = service.getPort (portName);
            Binding binding = port.getBinding();
            ret = new WSDLPortInfo (this, definition, service, port, binding, binding.getPortType());
            portNameToPortInfo.put (portName, ret);
            return ret;
         }
      } catch (SchemaException e)
      {
         throw new RuntimeWrappedException (e);
      }
   }


      /** Creates schema model for given serialization */
   public synchronized void prepareSchema(String serializationId, String encodingURI, Map namespaceURIToLocationMap) throws SchemaException
   {
      lookupKey.serializationId = serializationId;
      lookupKey.encodingURI = encodingURI;

      if(preparedSchemas.containsKey(lookupKey))
      {
         //it is already created
         return;
      }

         // Parsing uses only the definition and the location map; serializationId and encodingURI
         // serve only as the cache key.
         Schema schema = XMLSchemaUtil.parseTypes(definition, namespaceURIToLocationMap, true);

         //set serialization specific data
         preparedSchemas.put(lookupKey, schema);
         // The probe object now belongs to the map, so a fresh one replaces it; later lookups
         // mutating the stored key would change its hash and lose the entry.
         lookupKey = new PreparedSchemaKey();
   }

   /** Needed to be able to set the schema instead of generating one.
    */
   public synchronized void setSchema(String serializationId, String encodingURI, Schema schema)
   {
      // A new key is allocated because the shared probe must never be stored; an existing entry
      // for the same pair is replaced.
      preparedSchemas.put(new PreparedSchemaKey(serializationId, encodingURI), schema);
   }

   /** Gets the seralization aware, prepared schema. <code>prepareSchema</code> must be called before */
   public synchronized Schema getSchema(String serializationId, String encodingURI)
   {
      lookupKey.serializationId = serializationId;
      lookupKey.encodingURI = encodingURI;
      // Returns null when neither prepareSchema nor setSchema has stored a schema for this pair.
      return (Schema)preparedSchemas.get(lookupKey);
   }

   /**
    * Map key pairing a serialization id with an encoding URI; either may be null, and two nulls
    * compare equal.
    */
   public static class PreparedSchemaKey
   {
      String serializationId;
      String encodingURI;
      PreparedSchemaKey()
      {
      }

      PreparedSchemaKey(String serializationId, String encodingURI)
      {
         this.serializationId = serializationId;
         this.encodingURI = encodingURI;
      }

      public boolean equals(Object other)
      {
         PreparedSchemaKey p = (PreparedSchemaKey)other;
         if (p != null
            && (p.serializationId == null ? serializationId == null : p.serializationId.equals(serializationId))
            && (p.encodingURI == null ? encodingURI == null : p.encodingURI.equals(encodingURI)))
         {
            return true;
         } else
         {
            return false;
         }
      }

      public int hashCode()
      {
         // The hash is the XOR of the non-null field hashes, so both fields null give 0; swapping
         // the two values gives the same hash, and equals still tells such keys apart.
         int hc = 0x0;
         if (serializationId != null) hc ^= serializationId.hashCode();
         if (encodingURI != null) hc ^= encodingURI.hashCode();
         return hc;
      }
   }
}
