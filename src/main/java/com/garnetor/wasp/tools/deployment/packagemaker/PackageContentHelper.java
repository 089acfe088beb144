/*
 * Declares the contract for building a PackageContent from service descriptions and a class
 * loader, plus a mutable holder that carries one service's settings. The overloads differ in how
 * service data arrives: a single name, a name array sharing one class and endpoint, a raw Map, a
 * ServiceInfoHolder, or an existing PackageContent combined with a Map. Optional parameters add a
 * WSDL service QName, a create-WSDL flag, and integer encoding, binding and protocol styles. The
 * holder takes its default values for these from Java2WSDL constants. Every overload reports
 * failure through PackageContentException, so callers handle one checked type whichever entry
 * point they use.
 */
package com.garnetor.wasp.tools.deployment.packagemaker;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;

import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;

/**
 * An implementing class has to define all eighteen overloads, since none of them has a default
 * body.
 */
public interface PackageContentHelper
{
   /**
    * Only a service name and a loader are given here; the longer overloads below add the service
    * class, styles and WSDL service name as explicit arguments.
    */
   PackageContent preparePackageContent(String serviceName,
                                        ClassLoader loader)
      throws PackageContentException;

   PackageContent preparePackageContent(String serviceName,
                                        String serviceClass,
                                        ClassLoader loader)
      throws PackageContentException;

   /**
    * encStyle and bindingStyle are plain ints with no type checking, the same kind of Java2WSDL
    * values that ServiceInfoHolder stores in encStyle and bidStyle.
    */
   PackageContent preparePackageContent(String serviceName,
                                        String serviceClass,
                                        ClassLoader loader,
                                        int encStyle,
                                        int bindingStyle)
      throws PackageContentException;

   PackageContent preparePackageContent(String serviceName,
                                        String serviceClass,
                                        ClassLoader loader,
                                        QName wsdlServiceName)
      throws PackageContentException;

   PackageContent preparePackageContent(String serviceName,
                                        String serviceClass,
                                        ClassLoader loader,
                                        QName wsdlServiceName,
                                        int encStyle,
                                        int bindingStyle)
      throws PackageContentException;

   /**
    * The array forms take several service names but a single serviceClass, and from the next
    * overload on a single endpoint, so every listed name is passed with those same values.
    */
   PackageContent preparePackageContent(String[] serviceNames,
                                        String serviceClass,
                                        ClassLoader loader)
      throws PackageContentException;


   PackageContent preparePackageContent(String[] serviceNames,
                                        String serviceClass,
                                        String endpoint,
                                        ClassLoader loader)
      throws PackageContentException;


   PackageContent preparePackageContent(String[] serviceNames,
                                        String serviceClass,
                                        String endpoint,
                                        ClassLoader loader,
                                        QName wsdlServiceName)
      throws PackageContentException;


   PackageContent preparePackageContent(String[] serviceNames,
                                        String serviceClass,
                                        String endpoint,
                                        ClassLoader loader,
                                        int encStyle,
                                        int bindingStyle)
      throws PackageContentException;

   PackageContent preparePackageContent(String[] serviceNames,
                                        String serviceClass,
                                        String endpoint,
                                        ClassLoader loader,
                                        QName wsdlServiceName,
                                        int encStyle,
                                        int bindingStyle)
      throws PackageContentException;


   /**
    * The Map is raw, so its key and value types are not checked at compile time, and a caller must
    * match whatever an implementation reads from it.
    */
   PackageContent preparePackageContent(Map serviceInfoMap,
                                        ClassLoader loader,
                                        QName wsdlServiceName)
      throws PackageContentException;

   /**
    * Takes the holder defined below, which bundles name, class, endpoint, WSDL data, styles and
    * protocol for one service into a single argument.
    */
   PackageContent preparePackageContent(ServiceInfoHolder serviceInfoHolder,
                                        ClassLoader loader,
                                        QName wsdlServiceName)
      throws PackageContentException;


   /**
    * These forms start from an existing PackageContent and also return one; a caller gets a
    * PackageContent back whether or not it is the same object as pc.
    */
   PackageContent preparePackageContent(PackageContent pc,
                                        Map serviceInfoMap,
                                        ClassLoader loader)
      throws PackageContentException;


   PackageContent preparePackageContent(PackageContent pc,
                                        Map serviceInfoMap,
                                        ClassLoader loader,
                                        boolean createWSDL)
      throws PackageContentException;

   PackageContent preparePackageContent(PackageContent pc,
                                        Map serviceInfoMap,
                                        ClassLoader loader,
                                        QName wsdlServiceName,
                                        boolean createWSDL)
      throws PackageContentException;

   /**
    * The widest overload, and the only one with a protocol int, matching
    * ServiceInfoHolder.protocol, alongside encStyle and bindingStyle.
    */
   PackageContent preparePackageContent(PackageContent pc,
                                        Map serviceInfoMap,
                                        ClassLoader loader,
                                        QName wsdlServiceName,
                                        boolean createWSDL,
                                        int encStyle,
                                        int bindingStyle,
                                        int protocol)
      throws PackageContentException;

   PackageContent preparePackageContent(PackageContent pc,
                                        Map serviceInfoMap,
                                        ClassLoader loader,
                                        QName wsdlServiceName,
                                        boolean createWSDL,
                                        int encStyle,
                                        int bindingStyle)
      throws PackageContentException;

   PackageContent preparePackageContent(PackageContent pc,
                                        Map serviceInfoMap,
                                        ClassLoader loader,
                                        QName wsdlServiceName)
      throws PackageContentException;

   /**
    * Being nested in an interface, this class is implicitly public and static, so it is created
    * without any PackageContentHelper instance. Its fields have package access, so code in this
    * package can read or write them directly without the setters.
    */
   class ServiceInfoHolder
   {
      // default protocol bit flags
      int protocol = Java2WSDL.PROTOCOL_SOAP11;
      /**
       * Left null until set through the full constructor or setServiceName; nothing in this class
       * checks any field for null.
       */
      String serviceName;
      String serviceClass;
      String endpoint;
      QName serviceInstance;
      QName serviceProcessing;
      /**
       * wsdl holds a javax.wsdl Definition while wsdlURI holds a location string; the class stores
       * the two independently and does not keep them consistent.
       */
      Definition wsdl;
      QName wsdlServiceName;
      String wsdlURI;
      /**
       * Defaults to false, so a holder from the no-arg constructor reports false from isCreateWSDL
       * until setCreateWSDL(true) is called.
       */
      boolean createWSDL;
      /**
       * encStyle and bidStyle are not parameters of either constructor, so they keep these
       * Java2WSDL defaults unless setEncodingStyle or setBindingStyle is called afterwards.
       */
      int encStyle = Java2WSDL.SOAP_USE_LITERAL;
      int bidStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;

      /**
       * Leaves every reference null, createWSDL false, and protocol, encStyle and bidStyle at
       * their initializer values.
       */
      public ServiceInfoHolder()
      {
      }

      /**
       * Takes every field except the two styles. Field initializers run before this body, so
       * protocol's default is replaced by the argument, while encStyle and bidStyle keep
       * SOAP_USE_LITERAL and BINDING_STYLE_DOCUMENT. Arguments are stored as given, with no
       * validation.
       */
      public ServiceInfoHolder(String serviceName,
                               String serviceClass,
                               String endpoint,
                               QName serviceInstance,
                               QName serviceProcessing,
                               Definition wsdl,
                               QName wsdlServiceName,
                               String wsdlURI,
                               boolean createWSDL,
                               int protocol)
      {
         this.serviceName = serviceName;
         this.serviceClass = serviceClass;
         this.endpoint = endpoint;
         this.wsdl = wsdl;
         this.wsdlServiceName = wsdlServiceName;
         this.wsdlURI = wsdlURI;
         this.createWSDL = createWSDL;
         this.serviceInstance = serviceInstance;
         this.serviceProcessing = serviceProcessing;
         this.protocol = protocol;
      }

      public int getProtocol()
      {
         return protocol;
      }

      /**
       * Any int is stored; no check is made against the Java2WSDL protocol constants.
       */
      public void setProtocol(int protocol)
      {
         this.protocol = protocol;
      }

      /**
       * Writes bidStyle, the field getBindingStyle reads back; the accessor names differ from the
       * field name, so search for bidStyle when tracing direct field access in this package.
       */
      public void setBindingStyle(int style)
      {
         this.bidStyle = style;
      }

      /**
       * Like setBindingStyle, stores the value without checking that it is one of the Java2WSDL
       * style constants.
       */
      public void setEncodingStyle(int style)
      {
         this.encStyle = style;
      }

      public int getBindingStyle()
      {
         return bidStyle;
      }

      public int getEncodingStyle()
      {
         return encStyle;
      }

      public String getServiceName()
      {
         return serviceName;
      }

      public void setServiceName(String serviceName)
      {
         this.serviceName = serviceName;
      }

      public boolean isCreateWSDL()
      {
         return createWSDL;
      }

      public String getEndpoint()
      {
         return endpoint;
      }

      public String getServiceClass()
      {
         return serviceClass;
      }

      public QName getServiceInstance()
      {
         return serviceInstance;
      }

      public QName getServiceProcessing()
      {
         return serviceProcessing;
      }

      /**
       * Returns the stored Definition reference itself, so changes a caller makes to it are
       * visible through this holder and anyone else sharing it.
       */
      public Definition getWsdl()
      {
         return wsdl;
      }

      public QName getWsdlServiceName()
      {
         return wsdlServiceName;
      }

      public String getWsdlURI()
      {
         return wsdlURI;
      }

      public void setWsdlServiceName(QName wsdlServiceName)
      {
         this.wsdlServiceName = wsdlServiceName;
      }

      public void setWsdlURI(String wsdlURI)
      {
         this.wsdlURI = wsdlURI;
      }

      public void setWsdl(Definition wsdl)
      {
         this.wsdl = wsdl;
      }

      /**
       * Besides the full constructor and direct field access within this package, this is the only
       * way to change createWSDL.
       */
      public void setCreateWSDL(boolean createWSDL)
      {
         this.createWSDL = createWSDL;
      }

      public void setEndpoint(String endpoint)
      {
         this.endpoint = endpoint;
      }

      public void setServiceClass(String serviceClass)
      {
         this.serviceClass = serviceClass;
      }

      public void setServiceInstance(QName serviceInstance)
      {
         this.serviceInstance = serviceInstance;
      }

      public void setServiceProcessing(QName serviceProcessing)
      {
         this.serviceProcessing = serviceProcessing;
      }
   }

}
