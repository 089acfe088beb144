package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * Same shape as Serialization, but it is keyed on an exception class and carries the SOAP fault
 * code, actor and detail QName. OrderedPart lets it say which parts come before or after it.
 */
public interface FaultSerialization extends
		NamedPart,
		ConfigurablePart,
		OrderedPart,
		DocumentablePart {

	/**
	 * Gets SOAP fault serializer class name.
	 */
	public String getSerializerClass();

	/**
	 * Sets SOAP fault serializer class name.
	 */
	public void setSerializerClass(String serializerClass);

	/**
	 * Gets SOAP fault deserializer class name.
	 */
	public String getDeserializerClass();

	/**
	 * Sets SOAP fault deserializer class name.
	 */
	public void setDeserializerClass(String deserializerClass);

	/**
	 * Gets the name of the exception class serialized by this
	 * fault serialization.
	 */
	public String getSerializedExceptionClass();

	/**
	 * Sets the name of the exception class serialized by this
	 * fault serialization.
	 */
	public void setSerializedExceptionClass(String clname);

	/**
	 * Gets SOAP FaultCode.
	 */
	public QName getFaultCode();

	/**
	 * Sets SOAP FaultCode.
	 */
	public void setFaultCode(QName faultCode);

	/**
	 * Gets SOAP FaultActor.
	 */
	public String getFaultActor();

	/**
	 * Sets SOAP FaultActor.
	 */
	public void setFaultActor(String faultActor);

	/**
	 * Gets SOAP detail.
	 */
	public QName getFaultDetail();

	/**
	 * Sets SOAP detail.
	 */
	public void setFaultDetail(QName detail);
}
