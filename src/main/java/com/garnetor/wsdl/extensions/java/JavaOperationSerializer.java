/*
 * Converts JavaOperation objects to and from java-operation XML elements. marshall writes a
 * self-closing element whose signature attribute is the Base64 form of the signature's US-ASCII
 * bytes, and unmarshall decodes it back the same way, so an all-ASCII signature survives a write
 * and read unchanged. The required flag travels as a WSDL-namespace attribute and is written only
 * when set.
 */
package com.garnetor.wsdl.extensions.java;

import com.garnetor.util.Base64;
import com.garnetor.wsdl.util.XmlUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.garnetor.util.RuntimeWrappedException;
import org.w3c.dom.Element;

public class JavaOperationSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

    public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
                         PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {

        JavaOperation extEl = (JavaOperation) extension;
        try {
            pw.print("<" + XmlUtil.getPrefix(def, "http://ixretia.com/mapping/") + "java-operation");
            pw.print(XmlUtil.printAttr("name", extEl.getJavaName()));
            // getBytes turns characters outside US-ASCII into '?', so they are lost before
            // encoding.
            pw.print(XmlUtil.printAttr("signature", new String(Base64.encode(extEl.getJavaSignature().getBytes("US-ASCII"), false),"US-ASCII")));
            if (extEl.getRequired() != null)
                pw.print(XmlUtil.printAttr(XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/") + "required", extEl.getRequired().toString()));
            pw.print("/>");
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support US-ASCII, so this branch is not reached in
            // practice.
            throw new RuntimeWrappedException(e);
        }
    }

    public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el,
                                           Definition def, ExtensionRegistry extReg) throws WSDLException {

        JavaOperation ret = new JavaOperation();

        try {
            ret.setJavaName(XmlUtil.getAttribute(el, "name"));
            ret.setJavaSignature(new String(Base64.decode(XmlUtil.getAttribute(el, "signature").getBytes("US-ASCII")),"US-ASCII"));
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }

        // Only "true", in any letter case, parses to true; any other value, such as "yes", gives
        // false.
        if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required"))
            ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));

        return ret;
    }
}
