/*
 * Keeps every exported part in one mixed Vector, in the order it was added, and builds typed views
 * of it on demand. Each add method appends to that list, and each getter calls getList() with an
 * interface to copy out the matching entries. The views are therefore fresh lists that do not
 * track later additions. addIntoMess() and getWholeMess() expose the raw list for entries that fit
 * no typed add method.
 */
package com.ixretia.wasp.dd;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.ixretia.wasp.dd.ClientProcessing;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Export;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.ServerProcessing;
import org.ixretia.wasp.dd.ServiceInstance;
import org.ixretia.wasp.dd.ServiceMediator;

/**
 * Parts offered to the packages that depend on this one. Exported parts and the QNames of
 * references not yet resolved share one list in insertion order; the typed getters filter it.
 */
public class ExportImpl extends DeploymentPartDImpl implements Export {

   private boolean push = false;
   /**
    * This is the single store behind every add method and getter, so there is no separate list per
    * kind to keep in step.
    */
   private List wholeMess = new Vector();

   public ExportImpl(DeploymentDescriptor dd) {
      super(dd);
   }

   public ExportImpl(DeploymentDescriptor dd, DeploymentPart parent) {
      super(dd, parent);
   }

   public void addInterceptor(Interceptor interceptor) {
      wholeMess.add(interceptor);
   }

   public List getInterceptors() {
      return getList(Interceptor.class);
   }

   public void addSerialization(Serialization serialization) {
      wholeMess.add(serialization);
   }

   public List getSerializations() {
      return getList(Serialization.class);
   }

   public void addFaultSerialization(FaultSerialization fault) {
      wholeMess.add(fault);
   }

   public List getFaultSerializations() {
      return getList(FaultSerialization.class);
   }

   public void addHeaderProcessor(HeaderProcessor headerProcessor) {
      wholeMess.add(headerProcessor);
   }

   public List getHeaderProcessors() {
      return getList(HeaderProcessor.class);
   }

   public void addServiceInstance(ServiceInstance serviceInstance) {
      wholeMess.add(serviceInstance);
   }

   public List getServiceInstances() {
      return getList(ServiceInstance.class);
   }

   /**
    * A processing added here also appears in getServerProcessings() or getClientProcessings() if
    * it implements those interfaces too, because getList() matches by type and not by which add
    * method was used.
    */
   public void addProcessing(Processing processing) {
      wholeMess.add(processing);
   }

   public List getProcessings() {
      return getList(Processing.class);
   }

   public void addServerProcessing(ServerProcessing serverProcessing) {
      wholeMess.add(serverProcessing);
   }

   public List getServerProcessings() {
      return getList(ServerProcessing.class);
   }

   public void addClientProcessing(ClientProcessing clientProcessing) {
      wholeMess.add(clientProcessing);
   }

   public List getClientProcessings() {
      return getList(ClientProcessing.class);
   }

   public void addServiceMediator(ServiceMediator serviceMediator) {
      wholeMess.add(serviceMediator);
   }

   public List getServiceMediators() {
      return getList(ServiceMediator.class);
   }

   public boolean isPush() {
      return push;
   }

   public void setPush(boolean push) {
      this.push = push;
   }

   /**
    * Accepts any object without a check; such an entry shows up in a typed getter only if it
    * implements that getter's interface.
    */
   public void addIntoMess(Object object) {
      wholeMess.add(object);
   }

   /**
    * The live list, parts and QNames mixed.
    */
   public List getWholeMess() {
      return wholeMess;
   }

   /**
    * Walks the whole list once and keeps the entries that are instances of type, so subtypes match
    * too and the order is preserved. For example, [interceptorA, someQName, interceptorB] with
    * Interceptor.class gives [interceptorA, interceptorB].
    */
   private List getList(Class type) {
      List list = new Vector();
      for (Iterator iterator = wholeMess.iterator(); iterator.hasNext();) {
         Object object = iterator.next();
         if (type.isInstance(object)) list.add(object);
      }
      return list;
   }
}
