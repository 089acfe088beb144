/*
 * Binds one class to a schema type, together with the names of the serializer and deserializer
 * classes. It is named and ordered through DeploymentPartDNCOImpl, and
 * DescriptorHelper.getProcessedSerializations() returns these parts of a processing in order.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Serialization;

public class SerializationImpl extends DeploymentPartDNCOImpl implements Serialization {
    /**
     * All three class names are strings that nothing here loads or checks.
     */
    private String serializerClass;
    private String deserializerClass;
    private String serializedClass;
    /**
     * The schema type as a QName; it is null until set.
     */
    private QName serializedType;

    public SerializationImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public SerializationImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public String getSerializerClass() {
        return serializerClass;
    }

    public void setSerializerClass(String serializerClass) {
        this.serializerClass = serializerClass;
    }

    public String getDeserializerClass() {
        return deserializerClass;
    }

    public void setDeserializerClass(String deserializerClass) {
        this.deserializerClass = deserializerClass;
    }

    public String getSerializedClass() {
        return serializedClass;
    }

    public void setSerializedClass(String serializedClass) {
        this.serializedClass = serializedClass;
    }

    public QName getSerializedType() {
        return serializedType;
    }

    public void setSerializedType(QName serializedType) {
        this.serializedType = serializedType;
    }
}
