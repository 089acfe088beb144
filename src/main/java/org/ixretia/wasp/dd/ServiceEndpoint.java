package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * The processing handles messages coming in, and the server processing handles those going out.
 * setServiceInstance(String, String) creates an instance from a name and class and may throw
 * DuplicatedNameException; the other overload takes one that already exists. Type and
 * other-methods are plain ints, and the constants below are their values.
 */
public interface ServiceEndpoint extends
		NamedPart,
		ConfigurablePart,
		DocumentablePart {

	// Constants
	//---------------------------------------------------------------------

	public static final int TYPE_JAVA = 0;
	/**
	 * Values for getType and setType. Being plain ints, nothing in the type system keeps other
	 * numbers out.
	 */
	public static final int TYPE_XML = 1;
	public static final int TYPE_RAW = 2;

	/**
	 * Values for getOtherMethods and setOtherMethods, which pick how requests other than POST are
	 * handled.
	 */
	public static final int OTHER_METHODS_NONE = 0;
	public static final int OTHER_METHODS_GET = 1;

	// Methods
	//---------------------------------------------------------------------

	/**
	 * Sets processing used for messages coming to this endpoint.
	 */
	public void setProcessing(Processing processing);

	/**
	 * Sets processing used for messages coming to this endpoint.
	 */
	public Processing setProcessing(String ref) throws DuplicatedNameException;

	/**
	 * Returns processing used for messages coming to this endpoint.
	 */
	public Processing getProcessing();

	/**
	 * Sets a server processing used for messages going from this endpoint.
	 */
	public void setServerProcessing(ServerProcessing processing);

	/**
	 * Sets a server processing used for messages going from this endpoint.
	 */
	public ServerProcessing setServerProcessing(String name) throws DuplicatedNameException;

	/**
	 * Returns a server processing used for messages going from this endpoint.
	 */
	public ServerProcessing getServerProcessing();

	/**
	 * Sets service instance used for messages coming to this endpoint.
	 */
	public void setServiceInstance(ServiceInstance serviceInstance);

	/**
	 * Sets service instance used for messages coming to this endpoint.
	 */
	public ServiceInstance setServiceInstance(String name, String className) throws DuplicatedNameException;

	/**
	 * Returns service instance used for messages coming to this endpoint.
	 */
	public ServiceInstance getServiceInstance();

	/**
	 * Gets virtual path associated with this service.
	 */
	public String getPath();

	/**
	 * Sets virtual path associated with this service.
	 */
	public void setPath(String path);

	/**
	 * Gets type of services associated with this endpoint.
	 */
	public int getType();

	/**
	 * Sets type of services associated with this endpoint.
	 */
	public void setType(int type);

	/**
	 * Gets mode of processing requests others than POST. If they
	 * should be processed in a special way, returns number describing
	 * that way.
	 */
	public int getOtherMethods();

	/**
	 * Sets mode of processing requests others than POST. If they
	 * should be processed in a special way, set number describing
	 * that way.
	 */
	public void setOtherMethods(int methods);

	/**
	 * Returns a protocol this endpoint uses. Can begin with
	 * slash "/" (e.g. /TCP-keep-alive).
	 */
	public String getProtocol();

	/**
	 * Defines a protocol this endpoint uses. May begin with
	 * slash "/" (e.g. /TCP-keep-alive)
	 */
	public void setProtocol(String protocol);

	/**
	 * Returns a URI of WSDL for this endpoint.
	 */
	public String getWsdlURI();

	/**
	 * Sets a URI of WSDL for this endpoint.
	 */
	public void setWsdlURI(String uri);

	/**
	 * Returns QName used for values of <service> attributes in WSDL
	 * for WSDL generation.
	 */
	public QName getWsdlServiceQName();

	/**
	 * Specifies QName used for values of <service> attributes in WSDL
	 * for WSDL generation.
	 */
	public void setWsdlServiceQName(QName qname);

	/**
	 * Returns flag specifying whether is Smart Stub Framework enabled on
	 * client side for this endpoint or not.
	 */
	public boolean isEnableSmartStubs();

	/**
	 * Enable or disable Smart Stub Framework on
	 * client side for this endpoint.
	 */
	public void setEnableSmartStubs(boolean enable);
}
