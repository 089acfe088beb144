/*
 * Holds the children of a server processing element, which are nested server processings and
 * service mediators, in one list in insertion order. Typed getters filter that list by exact
 * runtime class, each resolved by name once and cached in a static field.
 */
package com.ixretia.wasp.dd;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.ServerProcessing;
import org.ixretia.wasp.dd.ServiceMediator;

public class ServerProcessingImpl extends DeploymentPartDNOImpl implements ServerProcessing {
   private boolean ignorePushed = false;
   /**
    * Holds children of both kinds plus anything passed to addIntoMess; nulls and repeats are kept.
    */
   private List wholeMess = new Vector();

   public ServerProcessingImpl(DeploymentDescriptor dd) {
      super(dd);
   }

   public ServerProcessingImpl(DeploymentDescriptor dd, DeploymentPart parentElement) {
      super(dd, parentElement);
   }

   public void addServerProcessing(ServerProcessing processing) {
      wholeMess.add(processing);
   }

   /**
    * The child gets only the deployment descriptor, with no parent element, and keeps its own
    * separate list.
    */
   public ServerProcessing addServerProcessing(String name) throws DuplicatedNameException {
      ServerProcessingImpl processing = new ServerProcessingImpl(getDeploymentDescriptor());
      processing.setName(name);
      addServerProcessing(processing);
      return processing;
   }

   public List getServerProcessings() {
      return getList(serverProcessingImplClass == null ? (serverProcessingImplClass = classForName("com.ixretia.wasp.dd.ServerProcessingImpl")) : serverProcessingImplClass);
   }

   public void addServiceMediator(ServiceMediator serviceMediator) {
      wholeMess.add(serviceMediator);
   }

   public ServiceMediator addServiceMediator(String name, String implClass) throws DuplicatedNameException {
      ServiceMediatorImpl serviceMediator = new ServiceMediatorImpl(getDeploymentDescriptor());
      serviceMediator.setName(name);
      serviceMediator.setImplementationClass(implClass);
      addServiceMediator(serviceMediator);
      return serviceMediator;
   }

   public List getServiceMediators() {
      // A ServiceMediator of any class other than ServiceMediatorImpl stays in the list but is not
      // returned here.
      return getList(serviceMediatorImplClass == null ? (serviceMediatorImplClass = classForName("com.ixretia.wasp.dd.ServiceMediatorImpl")) : serviceMediatorImplClass);
   }

   public void addIntoMess(Object object) {
      wholeMess.add(object);
   }

   public List getWholeMess() {
      // This is the live list, not a copy.
      return wholeMess;
   }

   /**
    * Returns a new list of the non-null entries whose class equals the argument exactly, in
    * insertion order.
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

   public boolean isIgnorePushed() {return ignorePushed;}
   public void setIgnorePushed(boolean ignorePushed) {this.ignorePushed = ignorePushed;}


   /**
    * ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError.
    */
   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class serverProcessingImplClass;
   static Class serviceMediatorImplClass;
}
