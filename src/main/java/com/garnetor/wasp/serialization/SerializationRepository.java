/*
 * Keeps serializer and deserializer instances under serialization names. For each serialization ID
 * it also keeps ordered lists of the names that apply, along with Java type-mapping tables and
 * schema locations. load turns configuration entries into named lists in the null ID, while the
 * register methods add single-instance names to the front of the null ID's lists. A chain request
 * resolves an ID record, walks its names in order and keeps the instances whose mechanism, schema
 * types and classes fit.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.tools.common.util.SignatureHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.config.ClassHolderConfig;
import org.garnetor.wasp.config.FaultSerializationConfig;
import org.garnetor.wasp.config.SerializationConfig;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.FaultDeserializer;
import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.schema.Type;

/**
 * The registry of serializers, deserializers, fault serializers and type mappings, a module that
 * reads the "serialization" and "faultSerialization" entries of the configuration.
 * <p>
 * A serialization is a named list of instances; each instance serializes and deserializes the
 * classes it names (and their subclasses), where it names schema types (its schema paths) only
 * for constructs of those types or of types derived from them.
 * A serialization ID names the serializations used for a processing; the null ID uses every
 * serialization of the configuration, in its order. Each serializer is created and initialised
 * once, so all chains hold the same instances.
 */
public class SerializationRepository implements org.garnetor.wasp.serialization.SerializationRepository, Module {
    private static final Category cat = Category.getCategory(SerializationRepository.class.getName());

    /**
     * Either SOAP encoding URI selects the SOAP encoding mechanism in getInstances; any other URI,
     * null included, selects the literal one.
     */
    private static final String SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String SOAP12_ENCODING = "http://www.w3.org/2002/06/soap-encoding";

    /** One serializer/deserializer pair with the classes and schema types it handles. */
    static class Instance {
        /**
         * Either handler may be null when only one was configured or registered; getInstances
         * skips an instance whose handler of the wanted kind is null.
         */
        javax.xml.rpc.encoding.Serializer serializer;
        javax.xml.rpc.encoding.Deserializer deserializer;
        /**
         * Never null once built; an empty array means the instance matches no class.
         */
        Class[] classes;
        /**
         * Never null; an empty array means there is no restriction on the construct's type.
         */
        QName[] schemaTypes;
        /**
         * MIME type used for attachments: getAttachmentMimeType finds it by class, and
         * getAttachmentClassName finds the class by it.
         */
        String mimeType;
    }

    /** The lists of one serialization ID: serializers, deserializers, fault (de)serializers. */
    static class IdRecord {
        /**
         * Ordered serialization names; this order becomes the order of the chain.
         */
        List serializers = new ArrayList();
        List deserializers = new ArrayList();
        List faultSerializers = new ArrayList();
        List faultDeserializers = new ArrayList();
        Map typeMappings = new HashMap(); // language -> Map[] {progLang -> QName, QName -> progLang}
        /**
         * Maps each namespace URI to a schema location string.
         */
        Map schemaLocations = new HashMap();
    }

    /** Serialization name to its List of Instance. */
    private Map serializations = new HashMap();
    /** Fault serialization name to its FaultSerializer or FaultDeserializer (an Object[2]). */
    private Map faultSerializations = new HashMap();
    /**
     * Maps each serialization ID to its IdRecord. The null key is present from construction on and
     * again after destroy, since HashMap accepts null keys.
     */
    private Map ids = new HashMap();
    /**
     * Maps each encoding URI to the serialization ID used when a processing names no ID or an
     * unknown one.
     */
    private Map encodingDefaults = new HashMap();
    /**
     * A single counter serves every generated name, so registered, registeredFault and
     * serializationID names never share a number.
     */
    private int registered;

    public SerializationRepository() {
        // The null record must exist before fillPrimitiveMappings writes into it.
        ids.put(null, new IdRecord());
        fillPrimitiveMappings();
    }

    // ---------------------------------------------------------------- module

    public void load(Configurable config) {
        // Published as an initial reference before any entry is read.
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.serialization.SerializationRepository", this);
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        Configurable[] entries = configurator.getTopEntries("serialization");
        for (int i = 0; entries != null && i < entries.length; i++) {
            // A failing entry is logged and skipped; the entries after it are still loaded.
            try {
                addSerialization(entries[i]);
            } catch (Exception e) {
                cat.error("Error in serialization " + entries[i].getName(), e);
            }
        }
        entries = configurator.getTopEntries("faultSerialization");
        for (int i = 0; entries != null && i < entries.length; i++) {
            try {
                addFaultSerialization(entries[i]);
            } catch (Exception e) {
                cat.error("Error in fault serialization " + entries[i].getName(), e);
            }
        }
    }

    public void init() {
    }

    /**
     * encodingDefaults and the name counter are left as they are.
     */
    public synchronized void destroy() {
        serializations.clear();
        faultSerializations.clear();
        ids.clear();
        ids.put(null, new IdRecord());
        // The rebuilt null record gets the same built-in mappings and schema locations as a new
        // repository.
        fillPrimitiveMappings();
    }

    // ---------------------------------------------------------------- configuration

    /** Creates the instances of a "serialization" entry and adds it to the null ID. */
    public void addSerialization(Configurable entry) throws Exception {
        SerializationConfig config = (SerializationConfig) entry.narrow(SerializationConfig.class);
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        // Classes and handlers load from the entry's reference location when it has one, and from
        // the WASP class space otherwise.
        ClassSpace classSpace = getClassSpace(entry);
        SerializationConfig.InstanceConfig[] instanceConfigs = config.getInstances();
        List instances = new ArrayList();
        for (int i = 0; instanceConfigs != null && i < instanceConfigs.length; i++) {
            SerializationConfig.InstanceConfig ic = instanceConfigs[i];
            Instance instance = new Instance();
            if (ic.getSerializer() != null) {
                instance.serializer = (javax.xml.rpc.encoding.Serializer) create(classSpace,
                    javax.xml.rpc.encoding.Serializer.class, ic.getSerializer(), configurator);
            }
            if (ic.getDeserializer() != null) {
                instance.deserializer = (javax.xml.rpc.encoding.Deserializer) create(classSpace,
                    javax.xml.rpc.encoding.Deserializer.class, ic.getDeserializer(), configurator);
            }
            SerializationConfig.SerializedClassConfig[] classes = ic.getSerializedClasses();
            instance.classes = new Class[classes == null ? 0 : classes.length];
            for (int j = 0; j < instance.classes.length; j++) {
                // Classes are initialised as they load; a missing class throws out of the method
                // before anything of the entry is stored.
                instance.classes[j] = Class.forName(classes[j].getClassName(), true, classSpace.getClassLoader());
            }
            SerializationConfig.SchemaPathConfig[] paths = ic.getSchemaPaths();
            List types = new ArrayList();
            for (int j = 0; paths != null && j < paths.length; j++) {
                SerializationConfig.ElementConfig[] elements = paths[j].getElements();
                // Only the type of a path's last element counts; a path with no such type adds
                // nothing to the list.
                if (elements != null && elements.length > 0 && elements[elements.length - 1].getType() != null) {
                    types.add(elements[elements.length - 1].getType());
                }
            }
            // An instance with no typed path handles constructs of any type.
            instance.schemaTypes = (QName[]) types.toArray(new QName[types.size()]);
            instance.mimeType = ic.getMimeType();
            instances.add(instance);
        }
        // Position -1 appends. Re-adding an existing name replaces its instances and moves the
        // name to the end of the null ID's lists.
        putSerialization(config.getName(), instances, -1);
    }

    public synchronized void removeSerialization(String name) {
        // The name is removed from every ID, cloned ones included; fault lists are left alone.
        serializations.remove(name);
        for (Iterator i = ids.values().iterator(); i.hasNext();) {
            IdRecord r = (IdRecord) i.next();
            r.serializers.remove(name);
            r.deserializers.remove(name);
        }
    }

    /** Creates the fault serializer and deserializer of a "faultSerialization" entry. */
    public void addFaultSerialization(Configurable entry) throws Exception {
        FaultSerializationConfig config = (FaultSerializationConfig) entry.narrow(FaultSerializationConfig.class);
        ClassSpace classSpace = getClassSpace(entry);
        // Slot 0 holds the fault serializer and slot 1 the fault deserializer; either may stay
        // null.
        Object[] pair = new Object[2];
        if (config.getSerializer() != null) {
            // No configurator is passed, so init, if the created object has one here, receives a
            // null configuration.
            pair[0] = create(classSpace, FaultSerializer.class, config.getSerializer(), null);
        }
        if (config.getDeserializer() != null) {
            pair[1] = create(classSpace, FaultDeserializer.class, config.getDeserializer(), null);
        }
        // Only the map and list updates are locked; creating the handlers above runs outside the
        // lock.
        synchronized (this) {
            faultSerializations.put(config.getName(), pair);
            IdRecord r = getIdRecord(null);
            addName(r.faultSerializers, config.getName(), -1);
            addName(r.faultDeserializers, config.getName(), -1);
        }
    }

    public synchronized void removeFaultSerialization(String name) {
        faultSerializations.remove(name);
        for (Iterator i = ids.values().iterator(); i.hasNext();) {
            IdRecord r = (IdRecord) i.next();
            r.faultSerializers.remove(name);
            r.faultDeserializers.remove(name);
        }
    }

    private ClassSpace getClassSpace(Configurable entry) throws Exception {
        return entry.getReferenceLocation() == null ? ClassSpaceHelper.getWaspClassSpace()
            : ClassSpaceHelper.getClassSpace(null, entry.getReferenceLocation());
    }

    private Object create(ClassSpace classSpace, Class type, Object holder, Configurator configurator) throws Exception {
        // The holder must be a ClassHolderConfig; any other object fails this cast.
        String className = ((ClassHolderConfig) holder).getClassName();
        // A null result from createInstance is reported as the class not being of the wanted type.
        Object ret = classSpace.createInstance(type, className);
        if (ret == null) {
            throw new ClassCastException(className + " is not a " + type.getName());
        }
        Configurable config = configurator == null ? null : configurator.getConfigurable(holder);
        // The checks run in this order, and at most one init is called.
        if (ret instanceof XMLSerializer) {
            ((XMLSerializer) ret).init(config);
        } else if (ret instanceof Serializer) {
            ((Serializer) ret).init(config);
        } else if (ret instanceof XMLDeserializer) {
            ((XMLDeserializer) ret).init(config);
        } else if (ret instanceof Deserializer) {
            ((Deserializer) ret).init(config);
        }
        return ret;
    }

    /**
     * The name goes into both lists, so a serialization's serializers and deserializers keep the
     * same position.
     */
    private synchronized void putSerialization(String name, List instances, int position) {
        serializations.put(name, instances);
        IdRecord r = getIdRecord(null);
        addName(r.serializers, name, position);
        addName(r.deserializers, name, position);
    }

    /**
     * Maps the built-in XML Schema types to their Java classes (primitive ones first) and back,
     * array classes under their source names such as byte[], and xsd:anyType to Object; and gives
     * the bundled known schemas as the locations of their namespaces.
     */
    private void fillPrimitiveMappings() {
        IdRecord r = getIdRecord(null);
        Map[] tables = getTables(r, "java");
        // Entries of the second map are written after those of the first, so for a schema type
        // found in both, the reverse table keeps the second map's class.
        Map[] maps = { PrimitiveTypeAccessor.xsdSimpleTypeMap, PrimitiveTypeAccessor.xsdSimpleTypePrimMap };
        for (int m = 0; m < maps.length; m++) {
            for (Iterator i = maps[m].entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Class c = (Class) e.getValue();
                // Array classes are stored under source names: byte[].class gives byte[] rather
                // than its JVM name [B, which is the form loadClass parses back.
                String className = c.isArray() ? c.getComponentType().getName() + "[]" : c.getName();
                tables[1].put(new QName("http://www.w3.org/2001/XMLSchema", (String) e.getKey()), className);
                tables[0].put(className, PrimitiveTypeAccessor.getPrimitiveType(c));
            }
        }
        tables[0].put("java.lang.Object", new QName("http://www.w3.org/2001/XMLSchema", "anyType"));
        tables[1].put(new QName("http://www.w3.org/2001/XMLSchema", "anyType"), "java.lang.Object");
        QName map = new QName(Namespaces.XSD_MSNET_LITERAL_CONTAINERS_NS, "Map");
        // All three map classes map to the same container type, but that type maps back only to
        // java.util.HashMap, so a Hashtable comes back as a HashMap through these tables.
        String[] mapClasses = { "java.util.Map", "java.util.HashMap", "java.util.Hashtable" };
        for (int i = 0; i < mapClasses.length; i++) {
            tables[0].put(mapClasses[i], map);
        }
        tables[1].put(map, "java.util.HashMap");
        String[][] known = { { "http://www.w3.org/2001/XMLSchema", "2001.xsd" },
            { "http://www.w3.org/XML/1998/namespace", "2001-xml.xsd" }, { SOAP_ENCODING, "soapenc.xsd" },
            { "http://schemas.xmlsoap.org/soap/envelope/", "soap.xsd" } };
        for (int i = 0; i < known.length; i++) {
            java.net.URL url = SerializationRepository.class.getClassLoader()
                .getResource("com/garnetor/xml/schema/known_schemas/" + known[i][1]);
            // A bundled schema missing from the class path is left out rather than failing
            // construction.
            if (url != null) {
                r.schemaLocations.put(known[i][0], url.toExternalForm());
            }
        }
        java.net.URL containers = SerializationRepository.class.getClassLoader()
            .getResource("com/garnetor/wasp/serialization/xml/msnet/containers.xsd");
        if (containers != null) {
            // The containers namespace gets a location only when containers.xsd is on the class
            // path.
            r.schemaLocations.put(Namespaces.XSD_MSNET_LITERAL_CONTAINERS_NS, containers.toExternalForm());
        }
    }

    // ---------------------------------------------------------------- chains

    /**
     * Returns a chain of the serializers for the class: those of the serialization ID (else of
     * the encoding's default ID, else of the null ID) whose classes the class extends (a primitive
     * class extends Object) and whose schema types, if any, the construct's type is of, of the
     * SOAP encoding mechanism for a SOAP encoding URI and of the literal one otherwise.
     */
    public SerializationChainImpl getSerializationChain(String serializationID, String encodingURI, Class c, Type type) {
        // Serializers are added in the order getInstances found them: the order of the ID's names
        // and, within one name, of its instances.
        SerializationChainImpl chain = new SerializationChainImpl();
        for (Iterator i = getInstances(serializationID, encodingURI, c, type, true).iterator(); i.hasNext();) {
            chain.add(((Instance) i.next()).serializer);
        }
        return chain;
    }

    /** Returns a chain of the deserializers for the class, chosen as for serializers. */
    public DeserializationChainImpl getDeserializationChain(String serializationID, String encodingURI, Class c, Type type) {
        // Same selection with serializers set to false, so deserializer mechanisms and nulls are
        // checked instead.
        DeserializationChainImpl chain = new DeserializationChainImpl();
        for (Iterator i = getInstances(serializationID, encodingURI, c, type, false).iterator(); i.hasNext();) {
            chain.add(((Instance) i.next()).deserializer);
        }
        return chain;
    }

    private synchronized List getInstances(String serializationID, String encodingURI, Class c, Type type, boolean serializers) {
        // Example: the SOAP 1.1 or SOAP 1.2 encoding URI picks Serializer.MECHANISM_TYPE, while a
        // null encoding URI picks the literal mechanism.
        String mechanism = SOAP_ENCODING.equals(encodingURI) || SOAP12_ENCODING.equals(encodingURI)
            ? Serializer.MECHANISM_TYPE : "ixretia:xmlser/1.0";
        // IDs resolve in this order: the given ID's record, then the record of the encoding's
        // default ID, then the null record. A missing default looks up the null key and so yields
        // the null record directly.
        IdRecord r = serializationID == null ? null : (IdRecord) ids.get(serializationID);
        if (r == null) {
            r = (IdRecord) ids.get(encodingDefaults.get(encodingURI));
        }
        if (r == null) {
            r = getIdRecord(null);
        }
        List ret = new ArrayList();
        for (Iterator n = (serializers ? r.serializers : r.deserializers).iterator(); n.hasNext();) {
            // A name whose serialization was removed, or never added, has no list and contributes
            // nothing.
            List instances = (List) serializations.get(n.next());
            for (int i = 0; instances != null && i < instances.size(); i++) {
                Instance instance = (Instance) instances.get(i);
                Object handler = serializers ? (Object) instance.serializer : instance.deserializer;
                // An instance lacking the wanted handler, or whose handler has the other
                // mechanism, is skipped.
                if (handler == null || !mechanism.equals(serializers ? instance.serializer.getMechanismType()
                    : instance.deserializer.getMechanismType())) {
                    continue;
                }
                // With a null type, as from getAttachmentMimeType or from a context outside any
                // construct, isOfType returns false, so type-restricted instances drop out.
                if (instance.schemaTypes.length > 0 && !isOfType(type, instance.schemaTypes)) {
                    continue;
                }
                for (int k = 0; k < instance.classes.length; k++) {
                    // Object.class.isAssignableFrom(int.class) is false, so the second test lets
                    // an instance registered for Object also handle primitive classes such as int.
                    if (instance.classes[k].isAssignableFrom(c) || c.isPrimitive() && instance.classes[k] == Object.class) {
                        // The break adds an instance only once, even when several of its classes
                        // match.
                        ret.add(instance);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /** Whether the type, or a type it derives from, is one of the schema types. */
    private static boolean isOfType(Type type, QName[] schemaTypes) {
        // Walks up the chain of base types, so for a type derived from xsd:string, an instance
        // listing xsd:string matches.
        for (; type != null; type = type.getBaseType()) {
            for (int i = 0; i < schemaTypes.length; i++) {
                if (schemaTypes[i].equals(type.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- serialization IDs

    private IdRecord getIdRecord(String serializationID) {
        // Creates a missing record, so every method that goes through here makes the ID exist.
        // getInstances then uses that record, even when it is empty, instead of falling back.
        IdRecord r = (IdRecord) ids.get(serializationID);
        if (r == null) {
            r = new IdRecord();
            ids.put(serializationID, r);
        }
        return r;
    }

    private static void addName(List names, String name, int position) {
        // Removes the name, then inserts it: for [a, b, c], addName(b, 0) gives [b, a, c]. A
        // position below zero or past the end appends, so addName(b, 5) on [a, c] gives [a, c, b].
        names.remove(name);
        names.add(position < 0 || position > names.size() ? names.size() : position, name);
    }

    /** Makes a new serialization ID holding what the given one holds. */
    public synchronized String cloneSerializationID(String serializationID) {
        // A missing source ID is first created empty, so cloning an unknown ID yields an empty ID.
        IdRecord from = getIdRecord(serializationID);
        // Example: with the counter at 2, the clone is named serializationID3.
        String id = "serializationID" + (++registered);
        IdRecord to = getIdRecord(id);
        to.serializers.addAll(from.serializers);
        to.deserializers.addAll(from.deserializers);
        to.faultSerializers.addAll(from.faultSerializers);
        to.faultDeserializers.addAll(from.faultDeserializers);
        to.schemaLocations.putAll(from.schemaLocations);
        // Tables are copied into new maps of the clone, so later setTypeMapping calls on either ID
        // leave the other alone. Later registrations, which go to the null ID only, don't reach
        // the clone either.
        for (Iterator i = from.typeMappings.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Map[] tables = getTables(to, (String) e.getKey());
            tables[0].putAll(((Map[]) e.getValue())[0]);
            tables[1].putAll(((Map[]) e.getValue())[1]);
        }
        return id;
    }

    public synchronized void addSerializer(String serializationID, String name) {
        addName(getIdRecord(serializationID).serializers, name, -1);
    }

    public synchronized void addSerializer(String serializationID, String name, int position) {
        addName(getIdRecord(serializationID).serializers, name, position);
    }

    /**
     * Only this ID's list changes; the named instances stay available to other IDs.
     */
    public synchronized void removeSerializer(String serializationID, String name) {
        getIdRecord(serializationID).serializers.remove(name);
    }

    /**
     * Returns a copy of the names, in chain order.
     */
    public synchronized String[] getSerializers(String serializationID) {
        return (String[]) getIdRecord(serializationID).serializers.toArray(new String[0]);
    }

    public synchronized void addDeserializer(String serializationID, String name) {
        addName(getIdRecord(serializationID).deserializers, name, -1);
    }

    public synchronized void addDeserializer(String serializationID, String name, int position) {
        addName(getIdRecord(serializationID).deserializers, name, position);
    }

    public synchronized void removeDeserializer(String serializationID, String name) {
        getIdRecord(serializationID).deserializers.remove(name);
    }

    public synchronized String[] getDeserializers(String serializationID) {
        return (String[]) getIdRecord(serializationID).deserializers.toArray(new String[0]);
    }

    public synchronized void addFaultSerializer(String faultID, String name) {
        addName(getIdRecord(faultID).faultSerializers, name, -1);
    }

    public synchronized void addFaultSerializer(String faultID, String name, int position) {
        addName(getIdRecord(faultID).faultSerializers, name, position);
    }

    public synchronized void removeFaultSerializer(String faultID, String name) {
        getIdRecord(faultID).faultSerializers.remove(name);
    }

    public synchronized String[] getFaultSerializers(String faultID) {
        return (String[]) getIdRecord(faultID).faultSerializers.toArray(new String[0]);
    }

    public synchronized void addFaultDeserializer(String faultID, String name) {
        addName(getIdRecord(faultID).faultDeserializers, name, -1);
    }

    public synchronized void addFaultDeserializer(String faultID, String name, int position) {
        addName(getIdRecord(faultID).faultDeserializers, name, position);
    }

    public synchronized void removeFaultDeserializer(String faultID, String name) {
        getIdRecord(faultID).faultDeserializers.remove(name);
    }

    public synchronized String[] getFaultDeserializers(String faultID) {
        return (String[]) getIdRecord(faultID).faultDeserializers.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- programmatic registration

    /**
     * Registers a serializer for the Java class named by the local part, before those of the
     * configuration; returns its name.
     */
    public String registerSerializer(javax.xml.rpc.encoding.Serializer instance, QName javaType) {
        // loadClass reads the local part, so int, java.lang.String and byte[] all work; the
        // instance has no schema types and fits constructs of any type.
        return register(instance, null, javaType.getLocalPart(), null);
    }

    public void unregisterSerializer(String name) {
        removeSerialization(name);
    }

    /** Registers a deserializer for the Java class mapped to the schema type; returns its name. */
    public String registerDeserializer(javax.xml.rpc.encoding.Deserializer instance, QName xmlType) {
        // The schema type is looked up in the null ID's java table. An unmapped type falls back to
        // java.lang.Object, which, with the primitive rule in getInstances, matches every class.
        String className = (String) getTables(getIdRecord(null), "java")[1].get(xmlType);
        return register(null, instance, className != null ? className : "java.lang.Object", xmlType);
    }

    public void unregisterDeserializer(String name) {
        removeSerialization(name);
    }

    private String register(javax.xml.rpc.encoding.Serializer serializer, javax.xml.rpc.encoding.Deserializer deserializer,
                            String className, QName xmlType) {
        Instance instance = new Instance();
        instance.serializer = serializer;
        instance.deserializer = deserializer;
        // The class is loaded before a name is taken, so a failed registration leaves the counter
        // and the lists unchanged.
        try {
            instance.classes = new Class[] { loadClass(className) };
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No class " + className);
        }
        instance.schemaTypes = xmlType == null ? new QName[0] : new QName[] { xmlType };
        String name;
        synchronized (this) {
            name = "registered" + (++registered);
        }
        // Position 0 puts the name ahead of every configured name, in the null ID only.
        putSerialization(name, Collections.singletonList(instance), 0);
        return name;
    }

    /** Loads a class by name, taking primitive names and source-form array names such as byte[]. */
    private static Class loadClass(String className) throws ClassNotFoundException {
        // Recurses for nested arrays: int[][] loads int[], which loads int, and the array classes
        // are built back up from there.
        if (className.endsWith("[]")) {
            Class component = loadClass(className.substring(0, className.length() - 2));
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        Class primitive = SignatureHelper.getPrimitiveClass(className);
        // Names the helper doesn't treat as primitive are loaded through the thread's context
        // class loader.
        return primitive != null ? primitive
            : Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }

    /** Registers a fault serializer (a FaultSerializer) for the exceptions; returns its name. */
    public synchronized String registerFaultSerializer(javax.xml.rpc.encoding.Serializer instance, Class[] declaredExceptions) {
        String name = "registeredFault" + (++registered);
        // The cast requires a FaultSerializer and throws ClassCastException otherwise, before
        // anything is stored.
        faultSerializations.put(name, new Object[] { (FaultSerializer) instance, null });
        // Position 0 puts the name before the configured fault serializers of the null ID.
        addName(getIdRecord(null).faultSerializers, name, 0);
        return name;
    }

    public void unregisterFaultSerializer(String name) {
        removeFaultSerialization(name);
    }

    /** Registers a fault deserializer (a FaultDeserializer) for the fault; returns its name. */
    public synchronized String registerFaultDeserializer(javax.xml.rpc.encoding.Deserializer instance, QName faultCode,
                                                         String faultActor, QName firstDetailElement) {
        String name = "registeredFault" + (++registered);
        // The same rule holds for deserializers: an instance that is not a FaultDeserializer fails
        // the cast, and a stored name goes first in the null ID.
        faultSerializations.put(name, new Object[] { null, (FaultDeserializer) instance });
        addName(getIdRecord(null).faultDeserializers, name, 0);
        return name;
    }

    public void unregisterFaultDeserializer(String name) {
        removeFaultSerialization(name);
    }

    // ---------------------------------------------------------------- type mappings and schemas

    private static Map[] getTables(IdRecord r, String language) {
        // Slot 0 maps program language names to schema QNames and slot 1 maps the reverse; both
        // are created together on first use for a language.
        Map[] tables = (Map[]) r.typeMappings.get(language);
        if (tables == null) {
            tables = new Map[] { new HashMap(), new HashMap() };
            r.typeMappings.put(language, tables);
        }
        return tables;
    }

    public synchronized void setTypeMapping(String serializationID, String language, QName schemaType, String className) {
        Map[] tables = getTables(getIdRecord(serializationID), language);
        // Example: mapping T to A and then T to B leaves both A to T and B to T in slot 0, but
        // only T to B in slot 1.
        tables[0].put(className, schemaType);
        tables[1].put(schemaType, className);
    }

    /** Returns the table of program language type names to schema type QNames, or null. */
    public synchronized Map getProgLangToSchemaMappingTable(String serializationID, String language) {
        // Uses ids.get rather than getIdRecord, so an unknown ID yields null without creating a
        // record; a table that is found is returned live, not copied.
        IdRecord r = (IdRecord) ids.get(serializationID);
        Map[] tables = r == null ? null : (Map[]) r.typeMappings.get(language);
        return tables == null ? null : tables[0];
    }

    /** Returns the table of schema type QNames to program language type names, or null. */
    public synchronized Map getSchemaToProgLangMappingTable(String serializationID, String language) {
        IdRecord r = (IdRecord) ids.get(serializationID);
        Map[] tables = r == null ? null : (Map[]) r.typeMappings.get(language);
        return tables == null ? null : tables[1];
    }

    public synchronized void setSchemaLocation(String serializationID, String namespaceURI, String location) {
        getIdRecord(serializationID).schemaLocations.put(namespaceURI, location);
    }

    public synchronized Map getNamespaceLocationMap(String serializationID, String encodingURI) {
        // Later layers overwrite earlier ones: the null ID, then the encoding's default ID, then
        // the given ID, so a namespace set in the given ID wins.
        Map ret = new HashMap(getIdRecord(null).schemaLocations);
        Object encodingID = encodingDefaults.get(encodingURI);
        if (encodingID != null) {
            ret.putAll(getIdRecord((String) encodingID).schemaLocations);
        }
        if (serializationID != null) {
            ret.putAll(getIdRecord(serializationID).schemaLocations);
        }
        return ret;
    }

    /** Sets the serialization ID used for an encoding when a processing names none. */
    public synchronized void setDefaultEncoding(String encodingURI, String serializationID) {
        // The ID needs no record yet; until it has one, getInstances falls back to the null
        // record.
        encodingDefaults.put(encodingURI, serializationID);
    }

    public synchronized String getEncodingDefaultSerializationId(String encodingURI) {
        return (String) encodingDefaults.get(encodingURI);
    }

    /**
     * Not synchronized itself; each getInstances call takes the lock separately.
     */
    public String getAttachmentMimeType(String className, String serializationID, String encodingURI) {
        try {
            // The class is loaded without running its initialisers.
            Class c = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            List instances = getInstances(serializationID, encodingURI, c, null, true);
            // Serializer instances come first in the list, so their MIME type wins over a
            // deserializer's.
            instances.addAll(getInstances(serializationID, encodingURI, c, null, false));
            for (Iterator i = instances.iterator(); i.hasNext();) {
                Instance instance = (Instance) i.next();
                if (instance.mimeType != null) {
                    return instance.mimeType;
                }
            }
        } catch (ClassNotFoundException e) {
            // no such class, no attachment
        }
        return null;
    }

    public synchronized String getAttachmentClassName(String mimeType, String serializationID, String encodingURI) {
        // Searches all serializations in HashMap order and returns the first class of the first
        // instance that has this MIME type; an instance with no classes is passed over.
        for (Iterator n = serializations.values().iterator(); n.hasNext();) {
            for (Iterator i = ((List) n.next()).iterator(); i.hasNext();) {
                Instance instance = (Instance) i.next();
                if (mimeType.equals(instance.mimeType) && instance.classes.length > 0) {
                    return instance.classes[0].getName();
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- type mapping contexts

    public TypeMappingContext createTypeMappingContext(String serializationID, String encodingURI, String language) {
        // Each call builds a new context, and releaseTypeMappingContext keeps nothing.
        TypeMappingContextImpl ret = new TypeMappingContextImpl();
        ret.init(this, serializationID, encodingURI, language);
        return ret;
    }

    public void releaseTypeMappingContext(TypeMappingContext context) {
    }
}
