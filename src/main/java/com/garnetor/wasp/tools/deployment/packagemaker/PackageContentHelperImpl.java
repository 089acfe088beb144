package com.garnetor.wasp.tools.deployment.packagemaker;

import com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.ClassResourceContentItemImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.DefinitionContentItemFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.PackageContentFactoryImpl;
import com.ixretia.wasp.dd.BuilderImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

/**
 * Default implementation of PackageContentHelper interface.
 */
public class PackageContentHelperImpl implements PackageContentHelper {
  // extensions postfixes
  private static final String INSTANCE_POSTFIX = "_inst";

  private static final String PROCESSING_POSTFIX = "_processing";

  private static final String WSDL_EXTENSION = ".wsdl";

  // default values for deployment descriptors
  private static final String DEF_PACK_TNS = "http://my.org";

  private static final String DEF_VERSION = "1.0";

  private static final String DEF_LICENSE = "http://my.org";

  private static final String DEF_XMLNS = "http://my.org";

  private static final String DEF_PACK_NAME = "MyPackage";

  // Instance of PackageContentHelper
  private static PackageContentHelper instance = null;

  private PackageContentHelperImpl() {
  }

  /**
   * Returns one shared instance, built on the first call; the constructor is private, so this is
   * the only way to get one.
   */
  public static PackageContentHelper create() {
    if (instance == null)
      instance = new PackageContentHelperImpl();
    return instance;
  }

  /**
   * Prepares PackageContent from a single service information holder.
   * @param serviceInfo information about the service
   * @param loader classloader that should be used for classes resolution
   * @param packageName name of new deployment descriptor
   * @return prepared PackageContent
   * @throws PackageContentException Thrown on error
   */
  public PackageContent preparePackageContent(PackageContentHelper.ServiceInfoHolder serviceInfo, ClassLoader loader, QName packageName) throws PackageContentException {
    HashMap hm = new HashMap();
    String serviceName = serviceInfo.serviceName;
    if (serviceName == null)
    {
      serviceName = serviceInfo.serviceClass;
      // Without an explicit name, the service is named after the class's simple name, e.g.
      // "a.b.Calc" gives "Calc".
      if (serviceName.lastIndexOf(".") > -1) {
        serviceName = serviceName.substring( serviceName.lastIndexOf(".") + 1);
      }
    }
    // The map is keyed by service name; that key later names the endpoint, its instance and
    // processing entries, and the WSDL file.
    hm.put( serviceName, serviceInfo);
    if (packageName == null)
    {
      // The default package name puts the service name in DEF_PACK_TNS, e.g. {DEF_PACK_TNS}Calc.
      QName def_packageName = new QName( DEF_PACK_TNS, serviceName);
      return preparePackageContent( hm, loader, def_packageName);
    } else
    {
      return preparePackageContent( hm, loader, packageName);
    }
  }

  /**
   * Always starts from a new, empty PackageContent.
   */
  public PackageContent preparePackageContent(Map serviceInfos, ClassLoader loader, QName packageName) throws PackageContentException {
    PackageContent pcont = PackageContentFactoryImpl.instance().create();
    return preparePackageContent( pcont, serviceInfos, loader, packageName);
  }

  public PackageContent preparePackageContent(String className, ClassLoader loader) throws PackageContentException {
    return preparePackageContent( new String[]{ className }, className, null, loader);
  }

  public PackageContent preparePackageContent(String className, String uri, ClassLoader loader) throws PackageContentException {
    return preparePackageContent( new String[]{ className }, className, uri, loader);
  }

  public PackageContent preparePackageContent(String className, String uri, ClassLoader loader, int bidStyle, int encStyle) throws PackageContentException {
    return preparePackageContent( new String[]{ className }, className, uri, loader, bidStyle, encStyle);
  }

  public PackageContent preparePackageContent(String[] classNames, String serviceClassName, ClassLoader loader) throws PackageContentException {
    return preparePackageContent( classNames, serviceClassName, null, loader);
  }

  public PackageContent preparePackageContent(String[] classNames, String serviceClassName, String uri, ClassLoader loader) throws PackageContentException {
    // Binding style 273 and encoding style 1 are the defaults every overload without explicit
    // styles passes on.
    return preparePackageContent( classNames, serviceClassName, uri, loader,
                                  Java2WSDL.BINDING_STYLE_DOCUMENT, Java2WSDL.SOAP_USE_LITERAL);
  }

  public PackageContent preparePackageContent(String[] classNames, String serviceClassName, String uri, ClassLoader loader, int bidStyle, int encStyle) throws PackageContentException {
    if (serviceClassName == null)
      throw new PackageContentException( "ServiceClassName is null.");
    String serviceName = serviceClassName;
    if (serviceName.lastIndexOf(".") > -1)
      serviceName = serviceName.substring( serviceName.lastIndexOf(".") + 1);
    // The package takes the class's simple name in DEF_PACK_TNS, e.g. "a.b.Calc" gives
    // {DEF_PACK_TNS}Calc.
    QName packageName = new QName( DEF_PACK_TNS, serviceName);
    return preparePackageContent( classNames, serviceClassName, uri, loader, packageName, bidStyle, encStyle);
  }

  public PackageContent preparePackageContent(String className, String uri, ClassLoader loader, QName packageName) throws PackageContentException {
    return preparePackageContent( new String[]{ className }, className, uri, loader, packageName);
  }

  public PackageContent preparePackageContent(String[] classNames, String serviceClassName, String uri, ClassLoader loader, QName packageName) throws PackageContentException {
    return preparePackageContent( classNames, serviceClassName, uri, loader, packageName,
                                  Java2WSDL.BINDING_STYLE_DOCUMENT, Java2WSDL.SOAP_USE_LITERAL);
  }

  public PackageContent preparePackageContent(String[] classNames, String serviceClassName, String uri, ClassLoader loader, QName packageName, int bidStyle, int encStyle) throws PackageContentException {
    PackageContent pcont = PackageContentFactoryImpl.instance().create();
    ServiceInfoHolder sih = new ServiceInfoHolder();
    sih.setServiceClass( serviceClassName);
    // Services prepared from class names always get a generated WSDL.
    sih.setCreateWSDL( true);
    if (serviceClassName == null)
      throw new PackageContentException( "serviceClassName has to be specified");
    if (classNames == null)
      throw new PackageContentException( "class array has to be specified");
    String serviceName = serviceClassName;
    if (serviceName.lastIndexOf(".") > -1)
      serviceName = serviceName.substring( serviceName.lastIndexOf(".") + 1);
    // With no uri, the endpoint path is the simple service name, e.g. "Calc".
    if (uri == null)
      sih.setEndpoint( serviceName);
    else
      sih.setEndpoint( uri);
    sih.setBindingStyle( bidStyle);
    sih.setEncodingStyle( encStyle);
    Map serviceInfos = new HashMap();
    serviceInfos.put( serviceName, sih);
    // Every listed class goes into the package; the service class is added once more later by
    // addClassesToContent.
    for (int i = 0; i < classNames.length; i++) {
      pcont.addClass( new ClassResourceContentItemImpl( classNames[ i], null, loader));
    }
    QName pcgName = packageName;
    if (pcgName == null)
      pcgName = new QName( DEF_PACK_TNS, serviceName);
    return preparePackageContent( pcont, serviceInfos, loader, pcgName);
  }

  public PackageContent preparePackageContent(String className, String uri, ClassLoader loader, QName packageName, int bidStyle, int encStyle) throws PackageContentException {
    return preparePackageContent( new String[]{ className }, className, uri, loader, packageName, bidStyle, encStyle);
  }

  /**
   * Prepares PackageContent from list of services information holders.
   * @param pcontent prepared PackageContent to be placed as parameter
   * @param serviceInfos map with information about services to be placed in WSDL and
   *                     deployment descriptor
   * @param loader classloader that should be used for classes resolution
   * @return prepared PackageContent
   * @throws PackageContentException Thrown on error
   */
  public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos, ClassLoader loader) throws PackageContentException {
    // Endpoints already in the content's descriptor keep their WSDL setup; only the services in
    // serviceInfos are processed.
    return preparePackageContent( pcontent, serviceInfos, loader, false);
  }

  /**
   * Prepares PackageContent from list of services information holders.
   * @param pcontent prepared PackageContent to be placed as parameter
   * @param serviceInfos map with information about services to be placed in WSDL and
   *                     deployment descriptor
   * @param loader classloader that should be used for classes resolution
   * @param generateWSDL if true, all services without defined wsdl will be generated
   * @return prepared PackageContent
   * @throws PackageContentException Thrown on error
   */
  public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos, ClassLoader loader, boolean generateWSDL) throws PackageContentException {
    PackageContent pc = pcontent;
    if (pc == null)
      pc = PackageContentFactoryImpl.instance().create();
    DeploymentDescriptor dd = pc.getDeploymentDescriptor();
    if (dd != null) {
      // The package name comes from the existing descriptor's target namespace and name.
      QName packageName = new QName( dd.getTargetNamespace(),
                                     dd.getName() == null ? DEF_PACK_NAME : dd.getName());
      if (packageName == null)
        throw new PackageContentException( "Package name isn't specified");
      return preparePackageContent( pc, serviceInfos, loader, packageName, generateWSDL);
    } else
      return preparePackageContent( pc, serviceInfos, loader, new QName( DEF_PACK_TNS, DEF_PACK_NAME), generateWSDL);
  }

  /**
   * Prepares PackageContent from list of services information holders.
   * @param pcontent prepared PackageContent to be placed as parameter
   * @param serviceInfos map with information about services to be placed in WSDL and
   *                     deployment descriptor
   * @param loader classloader that should be used for classes resolution
   * @param packageName name of new deployment descriptor
   * @return prepared PackageContent
   * @throws PackageContentException Thrown on error
   */
  public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos, ClassLoader loader, QName packageName) throws PackageContentException {
    return preparePackageContent( pcontent, serviceInfos, loader, packageName, false);
  }

  /**
   * Create empty deployment descriptor with just required fields filled.
   * @param packageName contains name of new deployment descriptor
   * @param version version of new deployment descriptor
   * @return empty ready-to-use deployment descriptor
   * @throws PackageContentException Thrown on error
   */
  private DeploymentDescriptor createNewDeploymentDescriptor(QName packageName, String version) throws PackageContentException {
    Builder builder = null;
    if (packageName == null)
      throw new PackageContentException( "Package name has to be specified");
    try {
      builder = ( new BuilderImpl.BuilderFactoryImpl()).createBuilder();
    } catch (DeploymentException e) {
      throw new PackageContentException( "Unable to create new deployment descriptor:" + e.getMessage());
    }
    // The QName's local part becomes the descriptor name and its namespace the target namespace.
    DeploymentDescriptor dd = builder.create( packageName.getLocalPart(),
                                              packageName.getNamespaceURI(), version);
    return dd;
  }

  /**
   * Prepares PackageContent from list of services information holders.
   * @param pcontent prepared PackageContent to be placed as parameter
   * @param serviceInfos map with information about services to be placed in WSDL and
   *                     deployment descriptor
   * @param loader classloader that should be used for classes resolution
   * @param packageName name of new deployment descriptor
   * @param generateWSDL if true, all services without defined wsdl will be generated
   * @return prepared PackageContent
   * @throws PackageContentException Thrown on error
   */
  public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos,
                                              ClassLoader loader, QName packageName, boolean generateWSDL)
                                         throws PackageContentException {
    return preparePackageContent( pcontent, serviceInfos, loader, packageName, generateWSDL,
                                  Java2WSDL.BINDING_STYLE_DOCUMENT, Java2WSDL.SOAP_USE_LITERAL);
  }  

  /**
   * Prepares PackageContent from list of services information holders.
   * @param pcontent prepared PackageContent to be placed as parameter
   * @param serviceInfos map with information about services to be placed in WSDL and
   *                     deployment descriptor
   * @param loader classloader that should be used for classes resolution
   * @param packageName name of new deployment descriptor
   * @param generateWSDL if true, all services without defined wsdl will be generated
   * @param bidStyle binding style
   * @param encStyle encoding style
   * @return prepared PackageContent
   * @throws PackageContentException Thrown on error
   */
  public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos,
                                              ClassLoader loader, QName packageName, boolean generateWSDL, int bidStyle, int encStyle)
                                         throws PackageContentException {
    // Protocol 304 is any value other than 305, so endpoints get plain "soap" unless a holder says
    // otherwise.
    return preparePackageContent( pcontent,
                                  serviceInfos,
                                  loader,
                                  packageName,
                                  generateWSDL,
                                  bidStyle,
                                  encStyle,
                                  Java2WSDL.PROTOCOL_SOAP11);
  }
  
  /**
   * Prepares PackageContent from list of services information holders.
   * @param pcontent prepared PackageContent to be placed as parameter
   * @param serviceInfos map with information about services to be placed in WSDL and
   *                     deployment descriptor
   * @param loader classloader that should be used for classes resolution
   * @param packageName name of new deployment descriptor
   * @param generateWSDL if true, all services without defined wsdl will be generated
   * @param bidStyle binding style
   * @param encStyle encoding style
   * @param protocol SOAP protocol version; 305 selects SOAP 1.2
   * @return prepared PackageContent
   * @throws PackageContentException Thrown on error
   */
  public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos,
                                              ClassLoader loader, QName packageName, boolean generateWSDL, int bidStyle, int encStyle, int protocol)
                                         throws PackageContentException {
    PackageContent pcont;
    if (pcontent == null)
      pcont = PackageContentFactoryImpl.instance().create();
    else
      pcont = pcontent;
    // A missing pcontent is replaced, but a missing map is an error.
    if (serviceInfos == null)
      throw new PackageContentException( "Map of service infos is null");
    // deployment descriptor loaded from supplied PackageContent
    DeploymentDescriptor dd = pcont.getDeploymentDescriptor();
     // new DD will be created
    if (dd == null) {
      dd = createNewDeploymentDescriptor( packageName, DEF_VERSION);
      // The new descriptor is attached before anything reads it, so the rest of the method always
      // works on pcont's own descriptor.
      pcont.setDeploymentDescriptor( dd);
    } else
      if (dd.getName() == null) {
        // Only a missing name is filled in; an existing name wins over packageName.
        dd.setName( packageName.getLocalPart());
      }
    // Service information from supplied DD
    Map ddServices = getServiceInfosFromDD( dd, bidStyle, encStyle, protocol);
    // if set "generate wsdl" for those services which arent' yet generated
    if ((ddServices.keySet().size() > 0) && generateWSDL) {
      // force makes every descriptor endpoint take a generated definition, so a definition must
      // exist for each of them.
      generateWSDLs( ddServices, loader, true);
      // update deployment descriptor ( new endpoints will be added if not exist,
      // existing endpoints will be updated
      updateDD( ddServices, dd, false);
      // add new defs to package content
      addDefsToContent( ddServices, pcont);
    }
    // now generate those that have to be created
    generateWSDLs( serviceInfos, loader, false);
    // update deployment descriptor ( new endpoints will be added if not exist,
    // existing endpoints will be updated
    if (ddServices.size() > 0)
      updateDD( serviceInfos, dd, true);
    else
      updateDD( serviceInfos, dd, false);
    // add new defs to package content
    addDefsToContent( serviceInfos, pcont);
    // add new classes content items to package content
    addClassesToContent( serviceInfos, pcont, loader);
    return pcont;
  }

  private void addClassesToContent(Map serviceInfos, PackageContent pcont,
                                   ClassLoader loader) {
    Iterator it = serviceInfos.keySet().iterator();
    while (it.hasNext()) {
      String key = ( String) it.next();
      ServiceInfoHolder sih = ( ServiceInfoHolder) serviceInfos.get( key);
      // Only the new services' classes are added here, never the classes of endpoints read from
      // the descriptor.
      pcont.addClass( new ClassResourceContentItemImpl( sih.getServiceClass(), null, loader));
    }
  }

  /**
   * Builds one holder per endpoint in the descriptor, keyed by endpoint name, with the given
   * styles and protocol.
   */
  private Map getServiceInfosFromDD(DeploymentDescriptor dd, int bidStyle, int encStyle, int protocol) throws PackageContentException {
    Map services = dd.getServiceEndpoints();
    Map retServices = new HashMap();
    String serviceClass = null;
    Iterator it = services.keySet().iterator();
    while (it.hasNext()) {
      String serviceName = ( String) it.next();
      ServiceEndpoint service = ( ServiceEndpoint) services.get( serviceName);
      QName wsdlServiceName = service.getWsdlServiceQName();
      String wsdlURI = service.getWsdlURI();
      ServiceInstance serviceInstance = service.getServiceInstance();
      // A single endpoint without a service instance aborts the whole preparation.
      if (serviceInstance != null)
        serviceClass = serviceInstance.getImplementationClass();
      else
        throw new PackageContentException( "Unable to get service instance for " +
                                           "service " + serviceName + " from supplied " +
                                           "deployment descriptor.");
      ServiceInfoHolder sih = new ServiceInfoHolder( serviceName, serviceClass, null,
                                                     null, null, null, wsdlServiceName,
                                                     wsdlURI, true, protocol);
      sih.setBindingStyle( bidStyle);
      sih.setEncodingStyle( encStyle);
      sih.setProtocol( protocol);
      retServices.put( serviceName, sih);
    }
    return retServices;
  }

  /** Generate all WSDL's for services listed in <code>serviceInfos</code>. Those files
   * are then added to list of wsdl in <code>serviceInfos</code> entries.
   * @param serviceInfos list of services info to be placed in WSDL and DD
   * @throws PackageContentException Thrown on error
   */
  private void generateWSDLs(Map serviceInfos, ClassLoader loader, boolean force) throws PackageContentException {
    // creates Java2WSDL instance
    Java2WSDLFactory factory = ( Java2WSDLFactory) Context.getInstance( "org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory");
    Java2WSDL java2wsdl = factory.newJava2WSDL();
    // One Java2WSDL instance serves every service, so the styles and protocol are set again for
    // each class below.
    java2wsdl.setReusingTypes( false);
    // load service classes into memory
    Java2WSDLPropertiesHolder[] java2wsdlProps = loadServiceClasses( serviceInfos, loader);
    // defs[i] belongs to java2wsdlProps[i]; addDefinitionsToServices relies on this order.
    Definition[] defs = new Definition[ java2wsdlProps.length];
    for (int i = 0; i < java2wsdlProps.length; i++) {
      java2wsdl.setBindingStyle( java2wsdlProps[ i].bidStyle);
      java2wsdl.setSOAPEncoding( java2wsdlProps[ i].encStyle);
      java2wsdl.setProtocol( java2wsdlProps[ i].protocol);
      // Only the first generated definition per class is kept.
      defs[ i] = java2wsdl.generateDefinitions( java2wsdlProps[ i].clazz)[ 0];
    }
    // Pairs definitions with map entries by position. This works because the keySet and values
    // iteration orders of the same unchanged map agree.
    addDefinitionsToServices( serviceInfos, defs, force);
  }

  /** Update provided deployment descriptor with required minimal set of args. Add
   * those entries that does not yet exists.
   * @param serviceInfos list of services info to be placed in WSDL and DD
   * @param dd deployment descriptor to be updated
   * @throws PackageContentException Thrown on error
   */
  private void updateDD(Map serviceInfos, DeploymentDescriptor dd, boolean duplicateCheck) throws PackageContentException {
    Map services = dd.getServiceEndpoints();
    // Defaults are filled in before endpoints are added or updated.
    setAllRequiredParams( dd);
    Iterator it = serviceInfos.keySet().iterator();
    while (it.hasNext()) {
      String serviceName = ( String) it.next();
      ServiceInfoHolder sih = ( ServiceInfoHolder) serviceInfos.get( serviceName);
      // Endpoints are matched by name, which is the map key.
      if (services.containsKey( serviceName)) { // endpoint already defined in dd
        ServiceEndpoint se = ( ServiceEndpoint) services.get( serviceName);
        updateWSDLSection( sih, se);
        // An existing endpoint is only ever switched to "soap12" here, never back to "soap".
        if (sih.getProtocol() == Java2WSDL.PROTOCOL_SOAP12)
          se.setProtocol( "soap12");
      } else { // endpoint not in dd, create new one
        addNewServiceToDD( serviceName, sih, dd, duplicateCheck);
      }
    }
  }

  /** Fill all empty required fields in provided deployment descriptor.
   * Throws PackageContentException.
   * @param dd deployment descriptor to be modified
   */
  private void setAllRequiredParams( DeploymentDescriptor dd) throws PackageContentException {
    try
    {
      // A namespace that is empty or only whitespace counts as missing; the license and version
      // are replaced only when null.
      if ((dd.getTargetNamespace() == null) || (dd.getTargetNamespace().trim().equals("")))
        dd.setTargetNamespace( DEF_PACK_TNS);
      if (dd.getLicense() == null)
        dd.setLicense( new Endpoint( DEF_LICENSE));
      if (dd.getVersion() == null)
        dd.setVersion( DEF_VERSION);
    } catch (Exception e)
    {
      // Any failure while setting defaults, of whatever type, is reported as a
      // PackageContentException.
      throw new PackageContentException( "Exception while setting default params:" +
                                         e.getMessage());
    }
  }

  private void updateWSDLSection(ServiceInfoHolder sih, ServiceEndpoint service) {
    service.setWsdlServiceQName( sih.getWsdlServiceName());
    service.setWsdlURI( sih.getWsdlURI());
  }

  private String generateRandomString()
  {
    double random;
    String retString;
    random = Math.random();
    retString = String.valueOf( random);
    // Takes the four characters after "0.", e.g. 0.734192... gives "7341".
    retString = retString.substring( 2, 6);
    return retString;
  }

  /** Add new service endpoint together with other related entries ( instance, processing) into
   * specified deployment descriptor. On any name collision raises
   * PackageContentException.
   * @param serviceName name of new service
   * @param sih service info holder containing parameters for new service
   * @param dd deployment descriptor to be updated
   * @param duplicateCheck if is set to 'true', randomly generated numbers will be inserted
   * before suffix postfixes
   * @throws PackageContentException Thrown on name collision
   */
  private void addNewServiceToDD(String serviceName, ServiceInfoHolder sih, DeploymentDescriptor dd, boolean duplicateCheck) throws PackageContentException {
    ServiceInstance si;
    try {
      // With duplicateCheck, "Calc" yields "Calc7341_inst"; without it, "Calc_inst". A name clash
      // fails the whole operation.
      if (duplicateCheck)
        si = dd.addServiceInstance( serviceName + generateRandomString() +
                                    INSTANCE_POSTFIX, sih.getServiceClass());
      else
        si = dd.addServiceInstance( serviceName + INSTANCE_POSTFIX, sih.getServiceClass());
    } catch (DuplicatedNameException e) {
      throw new PackageContentException( "Unable to create service instance element" +
                                         " in deployment descriptor:" + e.getMessage());
    }
    if (sih.getEndpoint() == null)
      throw new PackageContentException( "Service " + sih.getServiceName() +
                                         " has null as endpoint uri");
    ServiceEndpoint service;
    try {
      service = dd.addServiceEndpoint( serviceName, sih.getEndpoint(), si);
    } catch (DuplicatedNameException e) {
      throw new PackageContentException( "Unable to create service element" +
                                         " in deployment descriptor:" + e.getMessage());
    }
    // Any protocol value other than 305 gives "soap".
    if (sih.getProtocol() != Java2WSDL.PROTOCOL_SOAP12)
      service.setProtocol( "soap");
    else
      service.setProtocol( "soap12");
    Processing sp;
    try {
      if (duplicateCheck)
        sp = dd.addProcessing( serviceName + generateRandomString() +
                                    PROCESSING_POSTFIX);
      else
        sp = dd.addProcessing( serviceName + PROCESSING_POSTFIX);
    } catch (DuplicatedNameException e) {
      throw new PackageContentException( "Unable to create service processing element" +
                                         " in deployment descriptor:" + e.getMessage());
    }
    // The WSDL name and URI are whatever addDefinitionsToServices stored in the holder, or its own
    // values if no WSDL was generated for it.
    service.setProcessing( sp);
    service.setWsdlServiceQName( sih.getWsdlServiceName());
    service.setWsdlURI( sih.getWsdlURI());
  }


  /** Loaded service class together with the java2wsdl settings used for it.
   */
  static class Java2WSDLPropertiesHolder
  {
    Class clazz;
    int bidStyle;
    int encStyle;
    int protocol;

    public Java2WSDLPropertiesHolder( Class clazz, int bidStyle, int encStyle, int protocol) {
      this.clazz = clazz;
      this.bidStyle = bidStyle;
      this.encStyle = encStyle;
      this.protocol = protocol;
    }
  }

  /**
   * Load classes of services that require a WSDL and pair them with their java2wsdl settings.
   * @param serviceInfos ServiceInfo holders with information about services
   * @return array of holders containing loaded service classes as class objects
   * @throws PackageContentException Thrown on error
   */
  private Java2WSDLPropertiesHolder[] loadServiceClasses( Map serviceInfos, ClassLoader loader) throws PackageContentException {
    // check if loader is specified
    if (loader == null)
      throw new PackageContentException( "Classloader is null.");
    List retList = new ArrayList();
    Iterator i = serviceInfos.values().iterator();
    while (i.hasNext()) {
      ServiceInfoHolder sih = ( ServiceInfoHolder) i.next();
      if (sih.isCreateWSDL()) {
        String serviceClass = sih.getServiceClass();
        Class loadedClass;
        try {
          // initialize is false, so the class is loaded without running its static initializers.
          loadedClass = Class.forName( serviceClass, false, loader);
        } catch (ClassNotFoundException e) {
          throw new PackageContentException( "Exception while creating wsdl files." +
                                             "Class not found: " + e.getMessage());
        }
        // Only services with createWSDL set are included, so the array can be shorter than the
        // map.
        retList.add( new Java2WSDLPropertiesHolder( loadedClass, sih.getBindingStyle(),
                                                    sih.getEncodingStyle(), sih.protocol));
      }
    }
    return ( Java2WSDLPropertiesHolder[]) retList.toArray( new Java2WSDLPropertiesHolder[ 0]);
  }

  /**
   * Add definitions to services stored in <code>serviceInfos</code>. Only those with
   * createWSDL set to true will get one wsdl added to their list
   * @param serviceInfos list of service info holders
   * @param force all services will be parsed
   */
  private void addDefinitionsToServices(Map serviceInfos, Definition[] defs, boolean force) {
    int j = 0;
    Iterator i = serviceInfos.keySet().iterator();
    while (i.hasNext()) {
      String serviceName = ( String) i.next();
      ServiceInfoHolder sih = ( ServiceInfoHolder) serviceInfos.get( serviceName);
      // With force, every entry takes the next definition, whatever createWSDL says, so defs must
      // hold one definition per map entry.
      if (sih.isCreateWSDL() || force)
      {
        sih.setWsdl( defs[ j]);
        WSDLInfoHolder wih = getFirstServiceName( defs[ j]);
        // The holder gets a new QName built from the first WSDL service's namespace and local
        // part.
        sih.setWsdlServiceName( new QName( wih.serviceName.getNamespaceURI(), wih.serviceName.getLocalPart()));
        // The WSDL file is named after the map key, e.g. "Calc" gives "Calc.wsdl".
        sih.setWsdlURI( serviceName + WSDL_EXTENSION);
        j++;
      }
    }
  }

  /**
   * Add all definitions that are stored in service info holders to PackageContent.
   * @param serviceInfos list of services that might have stored definitions in it
   * @param content PackageContent which should get those definitions from list
   */
  private void addDefsToContent(Map serviceInfos, PackageContent content) {
    Iterator i = serviceInfos.values().iterator();
    while (i.hasNext()) {
      ServiceInfoHolder sih = ( ServiceInfoHolder) i.next();
      // Only holders with createWSDL set contribute a WSDL, even those that received a definition
      // through force.
      if (sih.isCreateWSDL()) {
        DefinitionContentItem id = DefinitionContentItemFactoryImpl.instance().create( "", sih.getWsdl(), sih.getWsdlURI());
        content.addWSDL( id);
      }
    }
  }

  /**
   * Holds the name of the first service found in a definition.
   */
  class WSDLInfoHolder
  {
    /** Name of first service defined in following wsdl document */
    QName serviceName;

    public WSDLInfoHolder() {
    }

    public WSDLInfoHolder(QName serviceName, String portName) {
      this.serviceName = serviceName;
    }
  }

  private WSDLInfoHolder getFirstServiceName(Definition def) {
    Map services = def.getServices();
    // Takes the first entry of the services map; a definition with no services throws
    // NoSuchElementException.
    Service service = ( Service)( services.values().iterator()).next();
    WSDLInfoHolder wih = new WSDLInfoHolder();
    wih.serviceName = service.getQName();
    return wih;
  }
}
