package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;

/**
 * Direction is the reverse of ServiceEndpoint: the processing handles messages going into the
 * client, and the client processing handles those coming from it. Each has two setters, one taking
 * an existing object and one taking a name that may throw DuplicatedNameException. It extends
 * DeploymentPart instead of NamedPart.
 */
public interface ServiceClient extends
		DeploymentPart,
		ConfigurablePart,
		DocumentablePart {

	/**
	 * Sets processing used for messages going into this client.
	 */
	public void setProcessing(Processing processing);

	/**
	 * Sets processing used for messages going into this client.
	 */
	public Processing setProcessing(String name) throws DuplicatedNameException;

	/**
	 * Returns processing used for messages going into this client.
	 */
	public Processing getProcessing();

	/**
	 * Sets a client processing used for messages coming from this client.
	 */
	public void setClientProcessing(ClientProcessing processing);

	/**
	 * Sets a client processing used for messages coming from this client.
	 */
	public ClientProcessing setClientProcessing(String ref) throws DuplicatedNameException;

	/**
	 * Returns a client processing used for messages coming from this client.
	 */
	public ClientProcessing getClientProcessing();

	/**
	 * Returns a URI of service that this client will communicate with.
	 */
	public Endpoint getServiceURI();

	/**
	 * Sets a URI of service that this client will communicate with.
	 */
	public void setServiceURI(Endpoint uri);

	/**
	 * Gets PortType name for this service client.
	 */
	public QName getServicePortType();

	/**
	 * Sets PortType name for this service client.
	 */
	public void setServicePortType(QName name);

	/**
	 * Returns a protocol this client should use for contacting on a
	 * remote side. One can set protocol with slash "/"
	 * at the head (e.g. /TCP-keep-alive).
	 */
	public String getProtocol();

	/**
	 * Defines a protocol this client should use for contacting on a
	 * remote side. One can set protocol with slash "/"
	 * at the head (e.g. /TCP-keep-alive).
	 */
	public void setProtocol(String protocol);
}
