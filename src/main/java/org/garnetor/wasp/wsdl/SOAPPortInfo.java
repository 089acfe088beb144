/*
 * Describes one WSDL port to its callers: its name, port type, endpoint, owning service and
 * binding extension element. It also looks up SOAPMethodInfo objects for all operations, for a
 * Java method, for an operation name or for an input QName, each scoped by a space string.
 */
package org.garnetor.wasp.wsdl;

import java.lang.reflect.Method;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;

public interface SOAPPortInfo {
    // this is port name
    public String getPortName();

    public QName getPortTypeQName();

    public SOAPMethodInfo[] getMethodInfos(String space) throws SchemaException, WSDLException;

    /**
     * @param methodName java name of the method
     * @param method the interface method to parse
     */
    public SOAPMethodInfo getMethodInfo(String space, String methodName, Method method) throws SchemaException,
            WSDLException;

    public SOAPMethodInfo getMethodInfo(String space, String operationName) throws SchemaException, WSDLException;

    public SOAPMethodInfo getMethodInfo(String space, QName inName) throws SchemaException, WSDLException;

    /**
     * The schema methods order schemaID and uri differently: setSchema takes uri first, while
     * prepareSchema and getSchema take schemaID first.
     */
    public void prepareSchema(String schemaID, String uri) throws SchemaException;

    public void setSchema(String uri, String schemaID, Schema sc) throws SchemaException;

    public Schema getSchema(String schemaID, String uri) throws SchemaException;

    public String getEndpointURI();

    public SOAPServiceInfo getServiceInfo();

    public String getDocumentation();

    public QName getBindingExtensibilityElementQName();
}
