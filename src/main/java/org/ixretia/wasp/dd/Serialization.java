package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * Pairs serializer and deserializer class names with the Java class and XML type QName they
 * handle. It is ordered against other parts through OrderedPart.
 */
public interface Serialization extends
		NamedPart,
		ConfigurablePart,
		OrderedPart,
		DocumentablePart {

	/**
	 * Gets SOAP serializer class name.
	 */
	public String getSerializerClass();

	/**
	 * Sets SOAP serializer class name.
	 */
	public void setSerializerClass(String serializerClass);

	/**
	 * Gets SOAP deserializer class name.
	 */
	public String getDeserializerClass();

	/**
	 * Sets SOAP deserializer class name.
	 */
	public void setDeserializerClass(String deserializerClass);

	/**
	 * Returns a name of class that should be serialized by this
	 * serializer.
	 */
	public String getSerializedClass();

	/**
	 * Sets a name of class that should be serialized by this
	 * serializer.
	 */
	public void setSerializedClass(String clname);

	/**
	 * Gets QName of serialized data type.
	 */
	public QName getSerializedType();

	/**
	 * Sets QName of serialized data type.
	 */
	public void setSerializedType(QName type);
}
