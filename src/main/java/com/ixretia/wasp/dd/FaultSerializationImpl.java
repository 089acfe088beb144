/*
 * Describes how one exception class is carried as a fault: the serializer and deserializer class
 * names, the exception class, and the fault code, actor and detail. It is named and ordered
 * through DeploymentPartDNCOImpl, and DescriptorHelper.getProcessedFaultSerializations() gathers
 * such parts from a processing in order.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.FaultSerialization;

public class FaultSerializationImpl extends DeploymentPartDNCOImpl implements FaultSerialization {
    /**
     * Class names are kept as strings; no class is loaded or checked here.
     */
    private String serializerClass;
    private String deserializerClass;
    /**
     * Names the exception class this part applies to.
     */
    private String serializedExceptionClass;
    /**
     * The fault code and detail are qualified names and the actor is plain text; all three start
     * null.
     */
    private QName faultCode;
    private String faultActor;
    private QName faultDetail;

    public FaultSerializationImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public FaultSerializationImpl(DeploymentDescriptor dd, DeploymentPart parent) {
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

    public String getSerializedExceptionClass() {
        return serializedExceptionClass;
    }

    public void setSerializedExceptionClass(String serializedExceptionClass) {
        this.serializedExceptionClass = serializedExceptionClass;
    }

    public QName getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(QName faultCode) {
        this.faultCode = faultCode;
    }

    public String getFaultActor() {
        return faultActor;
    }

    public void setFaultActor(String faultActor) {
        this.faultActor = faultActor;
    }

    public QName getFaultDetail() {
        return faultDetail;
    }

    public void setFaultDetail(QName faultDetail) {
        this.faultDetail = faultDetail;
    }
}
