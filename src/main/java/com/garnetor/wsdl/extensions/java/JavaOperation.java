/*
 * Holds the data of one java-operation extensibility element: a name, a signature, an optional
 * required flag and the element QName. JavaOperationSerializer fills it when reading WSDL and
 * reads it back when writing, Base64-encoding the signature there, while toString prints the
 * signature as stored.
 */
package com.garnetor.wsdl.extensions.java;

import com.garnetor.wsdl.util.XmlUtil;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

public class JavaOperation implements ExtensibilityElement {

    protected QName elementType = XmlUtil.JAVAOPERATION_QNAME;
    /**
     * Null means the attribute was absent, and the serializer then writes no required attribute.
     */
    protected Boolean required;
    protected String javaName = "";
    protected String javaSignature = "";

    //-- setters and getters

    public void setElementType(QName elementType) {
        this.elementType = elementType;
    }

    public QName getElementType() {
        return elementType;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setJavaName(String javaName) {
        this.javaName = javaName;
    }

    public String getJavaName() {
        return javaName;
    }

    public void setJavaSignature(String javaSignature) {
        this.javaSignature = javaSignature;
    }

    public String getJavaSignature() {
        return javaSignature;
    }

    public String toString() {
        return "<{http://ixretia.com/mapping/}:java-operation " +
                "name=\"" + javaName + "\" " +
                "signature=\"" + javaSignature + "\"/>";
    }

}
