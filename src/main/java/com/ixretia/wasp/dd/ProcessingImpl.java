/*
 * Holds the children of a processing element (interceptors, serializations, fault serializations,
 * header processors, nested processings, type mappings and schemas) in one shared list in
 * insertion order. Each add method appends to that list. The overloads that take names first build
 * a child bound to the same deployment descriptor, set its fields, then append it through the
 * typed add. Each typed getter builds a fresh list by filtering the shared list on one exact
 * runtime class, whose Class object is looked up by name once and cached in a static field.
 */
package com.ixretia.wasp.dd;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Schema;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.TypeMapping;

/**
 * This is the implementation of Processing element in the deployment descriptor.
 *
 */
public class ProcessingImpl extends DeploymentPartDNOImpl implements Processing  {

   /**
    * Only stored and returned by its accessors; nothing in this class reads it.
    */
   private boolean ignorePushed = false;
   /**
    * Holds every child of every kind in the order added, and the typed getters all read from here;
    * nulls and repeats are kept, since no add method checks for them.
    */
   private List wholeMess = new Vector();

   public ProcessingImpl(DeploymentDescriptor dd) {
      super(dd);
   }

   public ProcessingImpl(DeploymentDescriptor dd, DeploymentPart parentElement) {
      super(dd, parentElement);
   }

   public void addInterceptor(Interceptor directive) {
      wholeMess.add(directive);
   }

   /**
    * Builds the child with the one-argument constructor, so no parent element is passed. Appending
    * to the list does no name check, so the declared DuplicatedNameException can only come from
    * building or setting up the child.
    */
   public Interceptor addInterceptor(String name, String implClass) throws DuplicatedNameException {
      InterceptorImpl directive = new InterceptorImpl(getDeploymentDescriptor());
      directive.setName(name);
      directive.setImplementationClass(implClass);
      addInterceptor(directive);
      return directive;
   }

   public List getInterceptors() {
      // Returns only entries whose class is exactly InterceptorImpl; an Interceptor of another
      // class added through addInterceptor(Interceptor) stays in the shared list but is not
      // returned here. The Class is resolved on the first call and cached.
      return getList(interceptorImplClass == null ? (interceptorImplClass = classForName("com.ixretia.wasp.dd.InterceptorImpl")) : interceptorImplClass);
   }

   public void addSerialization(Serialization serialization) {
      wholeMess.add(serialization);
   }

   public Serialization addSerialization(String name,String serializerClass, String deserializerClass) throws DuplicatedNameException  {
      SerializationImpl serialization = new SerializationImpl(getDeploymentDescriptor());
      serialization.setName(name);
      serialization.setSerializerClass(serializerClass);
      serialization.setDeserializerClass(deserializerClass);
      addSerialization(serialization);
      return serialization;
   }

   public List getSerializations() {
      return getList(serializationImplClass == null ? (serializationImplClass = classForName("com.ixretia.wasp.dd.SerializationImpl")) : serializationImplClass);
   }

   public void addFaultSerialization(FaultSerialization serialization) {
      wholeMess.add(serialization);
   }

   public FaultSerialization addFaultSerialization(String name,String serializerClass, String deserializerClass) throws DuplicatedNameException  {
      FaultSerializationImpl serialization = new FaultSerializationImpl(getDeploymentDescriptor());
      serialization.setName(name);
      serialization.setSerializerClass(serializerClass);
      serialization.setDeserializerClass(deserializerClass);
      addFaultSerialization(serialization);
      return serialization;
   }

   public List getFaultSerializations() {
      return getList(faultSerializationImplClass == null ? (faultSerializationImplClass = classForName("com.ixretia.wasp.dd.FaultSerializationImpl")) : faultSerializationImplClass);
   }

   public void addHeaderProcessor(HeaderProcessor headerProcessor) {
      wholeMess.add(headerProcessor);
   }

   public HeaderProcessor addHeaderProcessor(String name, String implClass) throws DuplicatedNameException {
      HeaderProcessorImpl headerProcessor = new HeaderProcessorImpl(getDeploymentDescriptor());
      headerProcessor.setName(name);
      headerProcessor.setImplementationClass(implClass);
      addHeaderProcessor(headerProcessor);
      return headerProcessor;
   }

   public List getHeaderProcessors() {
      return getList(headerProcessorImplClass == null ? (headerProcessorImplClass = classForName("com.ixretia.wasp.dd.HeaderProcessorImpl")) : headerProcessorImplClass);
   }


   public void addProcessing(Processing processing) {
      wholeMess.add(processing);
   }

   /**
    * The nested processing has its own empty shared list, so children added to it never show up in
    * this element's list; here it is one more entry, returned by getProcessings.
    */
   public Processing addProcessing(String name) throws DuplicatedNameException {
      ProcessingImpl processing = new ProcessingImpl(getDeploymentDescriptor());
      processing.setName(name);
      addProcessing(processing);
      return processing;
   }

   public List getProcessings() {
      return getList(processingImplClass == null ? (processingImplClass = classForName("com.ixretia.wasp.dd.ProcessingImpl")) : processingImplClass);
   }

   public void addTypeMapping(TypeMapping typeMapping) {
      wholeMess.add(typeMapping);
   }

   public TypeMapping addTypeMapping(String name) throws DuplicatedNameException  {
      TypeMappingImpl typeMapping = new TypeMappingImpl(getDeploymentDescriptor());
      typeMapping.setName(name);
      addTypeMapping(typeMapping);
      return typeMapping;
   }

   public List getTypeMappings() {
      return getList(typeMappingImplClass == null ? (typeMappingImplClass = classForName("com.ixretia.wasp.dd.TypeMappingImpl")) : typeMappingImplClass);
   }

   public Schema addSchema(String namespaceURI, String location) {
      SchemaImpl schema = new SchemaImpl(getDeploymentDescriptor());
      schema.setNamespaceURI(namespaceURI);
      schema.setSchemaLocation(location);
      addSchema(schema);
     return schema;
   }

   public List getSchemas() {
      return getList(schemaImplClass == null ? (schemaImplClass = classForName("com.ixretia.wasp.dd.SchemaImpl")) : schemaImplClass);
   }

   public void addSchema(Schema schema) {
      wholeMess.add(schema);
   }

   public boolean isIgnorePushed() {return ignorePushed;}
   public void setIgnorePushed(boolean ignorePushed) {this.ignorePushed = ignorePushed;}


   public void addIntoMess(Object object) {
      wholeMess.add(object);
   }

   /**
    * Returns the live list rather than a copy, so changes made through it change what every typed
    * getter sees.
    */
   public List getWholeMess() {
      return wholeMess;
   }

   /**
    * Walks the shared list in order, skipping nulls and keeping entries whose runtime class equals
    * the argument; subclasses do not match. With [interceptor a, schema s, interceptor b], the
    * InterceptorImpl class gives [a, b]. The result is a new Vector, so editing it leaves this
    * element unchanged.
    */
   public List getList(Class objectClass) {
      Iterator iterator;
      List list = new Vector();
      for (iterator = wholeMess.iterator(); iterator.hasNext();) {
         Object object = iterator.next();
         if (object != null && object.getClass().equals(objectClass)) list.add(object);
      }
      return list;
   }

   /**
    * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError, so the getters that look
    * up cached classes need no throws clause.
    */
   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Shared by all instances and null until the matching getter first runs.
    */
   static Class interceptorImplClass;
   static Class serializationImplClass;
   static Class faultSerializationImplClass;
   static Class headerProcessorImplClass;
   static Class processingImplClass;
   static Class typeMappingImplClass;
   static Class schemaImplClass;

}
