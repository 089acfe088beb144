package org.ixretia.wasp.dd;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;

/**
 * Root of the deployment descriptor model and the place where most named parts are created. Each
 * add method that takes a name declares DuplicatedNameException, so a name cannot be reused within
 * one kind of part. The returned object is the new part, to be filled in through its own setters.
 * Exports and service clients are kept in Lists; their add methods take no name and declare no
 * exception. Dependencies are also a List, but addDependency still declares
 * DuplicatedNameException. The getters return raw Map and List types, so callers must cast each
 * element to the matching part interface. setVersion and setPackager take strings and return the
 * object built from them; setPackager may return null. The location path is meaningful only just
 * before and after unpacking and deployment, and is null at other times. Setting it outside that
 * window may fail with IllegalStateException. A descriptor marked as a library is not made active.
 */
public interface DeploymentDescriptor extends
		ConfigurablePart,
		DocumentablePart {

	// Methods
	//---------------------------------------------------------------------

	/**
	 * Gets target namespace for elements from the descriptor.
	 */
	public String getTargetNamespace();

	/**
	 * Sets target namespace for elements from the descriptor.
	 */
	public void setTargetNamespace(String targetNamespace);

	/**
	 * Gets name of the application.
	 */
	public String getName();

	/**
	 * Sets name of the application.
	 */
	public void setName(String name);

	/**
	 * Gets version of application.
	 */
	public Version getVersion();

	/**
	 * Sets version of application.
	 */
	public Version setVersion(String versionStr);


	/** If true, Wasp will not make the deployment active. */
	public boolean isLibrary();

	/** Sets the library flag; if true, Wasp will not make the deployment active. */
	public void setLibrary(boolean isLibrary);


    /**
     * Returns <code>true</code> if client package is included.
     *
     * @return true if client package is included
     */
    boolean isClientPackage();

    /**
     * Enable/disable client package.
     *
     * @param included true if client package is included
     */
    void setClientPackage(boolean included);

    /**
	 * Adds interceptor definition.
	 */
	public Interceptor addInterceptor(String name, String className)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all interceptor definitions used in the
	 * application.
	 */
	public Map getInterceptors();

	/**
	 * Adds dependency definition.
	 */
	public Dependency addDependency(QName name, String constraint)
			throws DuplicatedNameException;

	/**
	 * Returns a list with all dependency definitions used in the
	 * application.
	 */
	public List getDependencies();

	/**
	 * Gets packager.
	 */
	public Packager getPackager();

	/**
	 * Sets packager.
	 * @return newly created packager or null
	 */
	public Packager setPackager(String packagerType);

	/**
	 * Gets endpoint of production license of application.
	 */
	public Endpoint getLicense();

	/**
	 * Sets endpoint of production license of application.
	 */
	public void setLicense(Endpoint license);

	/**
	 * Returns a location of deployment descriptor expressed as an absolute
	 * filesystem path. It is available only immediately before and after
	 * unpacking and deployment. It is null otherwise.
	 */
	public String getLocation();

	/**
	 * Sets a location of deployment descriptor expressed as an absolute
	 * filesystem path. It allows invocation only during deployment or
	 * directly before deployment.
	 * @throws IllegalStateException May be thrown if the application
	 * descriptor exists for some time and its modification may impact
	 * other applications.
	 */
	public void setLocation(String location) throws IllegalStateException;

	/**
	 * Adds serialization definition.
	 */
	public Serialization addSerialization(String name,
			String serializerClass, String deserializerClass)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all serialization definitions used in the
	 * application.
	 */
	public Map getSerializations();

	/**
	 * Adds fault serialization definition.
	 */
	public FaultSerialization addFaultSerialization(String name,
			String serializerClass, String deserializerClass)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all fault serialization definitions used in
	 * the application.
	 */
	public Map getFaultSerializations();

	/**
	 * Adds processing definition.
	 */
	public Processing addProcessing(String name)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all processing definitions used in the
	 * application.
	 */
	public Map getProcessings();

	/**
	 * Adds server processing definition.
	 */
	public ServerProcessing addServerProcessing(String name)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all server processing definitions used in the
	 * application.
	 */
	public Map getServerProcessings();

	/**
	 * Adds client processing definition.
	 */
	public ClientProcessing addClientProcessing(String name)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all client processing definitions used in the
	 * application.
	 */
	public Map getClientProcessings();

	/**
	 * Adds service endpoint definition.
	 */
	public ServiceEndpoint addServiceEndpoint(String name, String className, ServiceInstance serviceInstance)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all service endpoint definitions used in the
	 * application.
	 */
	public Map getServiceEndpoints();

	/**
	 * Adds header processor definition.
	 */
	public HeaderProcessor addHeaderProcessor(String name,
			String className) throws DuplicatedNameException;

	/**
	 * Returns a map with all header processor definitions used in the
	 * application.
	 */
	public Map getHeaderProcessors();

	/**
	 * Adds export definition.
	 */
	public Export addExport();

	/**
	 * Returns a list with all export definitions used in the
	 * application.
	 */
	public List getExports();

	/**
	 * Adds transport definition.
	 */
	public Transport addTransport(String name, String className)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all transport definitions used in the
	 * application.
	 */
	public Map getTransports();

	/**
	 * Adds module definition.
	 */
	public Module addModule(String name, String className)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all module definitions used in the
	 * application.
	 */
	public Map getModules();

	/**
	 * Adds service instance definition.
	 */
	public ServiceInstance addServiceInstance(String name, String className)
			throws DuplicatedNameException;

	/**
	 * Returns a map with all service instance definitions used in the
	 * application.
	 */
	public Map getServiceInstances();

	/**
	 * Adds service client definition.
	 */
	public ServiceClient addServiceClient(QName servicePortType, Endpoint serviceURI);

	/**
	 * Returns a list with all service client definitions used in the
	 * application.
	 */
	public List getServiceClients();

	/**
	 * Adds service mediator definition.
	 */
	public ServiceMediator addServiceMediator(String name,
			String className) throws DuplicatedNameException;

	/**
	 * Returns a map with all service mediator definitions used in the
	 * application.
	 */
	public Map getServiceMediators();

	/**
	 * Adds type mapping.
	 */
	public org.ixretia.wasp.dd.TypeMapping addTypeMapping(String uri)
			throws DuplicatedNameException;

	/**
	 * Gets type mapping map.
	 */
	public Map getTypeMappings();
}
