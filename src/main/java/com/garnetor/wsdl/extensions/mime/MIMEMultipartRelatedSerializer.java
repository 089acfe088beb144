package com.garnetor.wsdl.extensions.mime;

import com.garnetor.wsdl.util.XmlUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * implementation of ExtensionSerializer and ExtensionDeserializer for MIMEMultipartRelated
 */
public class MIMEMultipartRelatedSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

    /**
     * MIMEPart class, loaded by name on first use and then reused. It is the parent-type key for
     * every registry lookup of a part's children.
     */
    static Class mimePartClass;

    /**
     * marshalls MIMEMultipartRelated
     *
     * @param parentType   a qualified name of parent extensibility element containing this extensibility element.
     * @param elementType  a qualified name of extensibility element being serialized
     * @param extension    an extensibility element being serialized (MIMEMultipartRelated)
     * @param pw           the stream to write to
     * @param def          the operative wsdl definition
     * @param extReg       the registry containing the serializer used
     * @throws WSDLException If there is a problem generating the WSDL document portion representing the element
     */
    public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
                         PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {

        MIMEMultipartRelated extEl = (MIMEMultipartRelated) extension;
        String mimePrefix = XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/mime/");
        //<mime:multipartRelated>
        pw.print("<" + mimePrefix + "multipartRelated");
        pw.print(XmlUtil.printAttr("wsdl:required", extEl.getRequired()));


        List mimeParts = extEl.getMIMEParts();

        // An empty part list yields a self-closing multipartRelated. The list itself must not be
        // null.
        if (mimeParts.size() == 0) {
            pw.print("/>");
            return; //empty mime:multipartRelated and wrap it up
        }

        pw.print(">");

        //<mime:part>
        for (int i = 0; i < mimeParts.size(); i++) {
            pw.print("<" + mimePrefix + "part");
            MIMEPart mimePart = (MIMEPart) mimeParts.get(i);
            pw.print(XmlUtil.printAttr("wsdl:required", mimePart.getRequired()));
            List extElements = mimePart.getExtensibilityElements();
            // A part with no extensibility elements is written self-closing. Otherwise each child
            // is written between the part tags, in list order.
            if (extElements.size() != 0) {

                pw.print(">");
                //extensibility elements within <mime:part>..</mime:part>
                for (int j = 0; j < extElements.size(); j++) {
                    ExtensibilityElement mpEE = (ExtensibilityElement) extElements.get(j);
                    // The child's serializer is found by MIMEPart as parent type plus the child's
                    // own element type. So every element type placed in a part needs a serializer
                    // registered under MIMEPart.
                    ExtensionSerializer extSr = extReg.querySerializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart")) : mimePartClass, mpEE.getElementType());
                    //delegate the marshalling
                    extSr.marshall(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart")) : mimePartClass, mpEE.getElementType(), mpEE, pw, def, extReg);
                }
                pw.print("</" + mimePrefix + "part>");
            }
            else {
                pw.print("/>");
            }
        }
        pw.print("</" + mimePrefix + "multipartRelated>");
    }

    /**
     * unmarshalls MIMEMultipartRelated.
     *
     * @param parentType  a qualified name of parent extensibility element containing this extensibility element.
     * @param elementType a qualified name of DOM element being unmarshalled
     * @param el          a DOM element being unmarshalled
     * @param def         the operative wsdl definition
     * @param extReg      the registry containing the deserializer used
     * @return a MIMEMultipartRelated instance representing WSDL document portion contained in el
     * @throws WSDLException If there is a problem parsing the WSDL document portion.
     */
    public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def, ExtensionRegistry extReg) throws WSDLException {

        MIMEMultipartRelated ret = new MIMEMultipartRelated();

        // Same rule as in the other serializers: required stays null unless wsdl:required is
        // present, and only "true" (any case) reads as true.
        if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required"))
            ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));

        //go through the <mime:part>..</mime:part>
        Element mimeParts = XmlUtil.getFirstChildElement(el);
        while (null != mimeParts) {
            // Every direct child of multipartRelated is checked to be a mime:part before it is
            // read.
            XmlUtil.checkElementName(mimeParts, XmlUtil.MIMEPART_QNAME);

            MIMEPart mimePart = new MIMEPart();

            if (mimeParts.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required"))
                mimePart.setRequired(new Boolean(mimeParts.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));

            //go through the extensibility elements within <mime:part>..</mime:part>
            Element extElements = XmlUtil.getFirstChildElement(mimeParts);
            while (extElements != null) {
                // Built from the DOM namespace URI and local name. This needs a namespace-aware
                // DOM, since getLocalName is null on nodes created without namespaces.
                QName elQName = new QName(extElements.getNamespaceURI(), extElements.getLocalName());
                // Lookup key must match marshall's: MIMEPart as parent type and the child's QName.
                ExtensionDeserializer extDsr = extReg.queryDeserializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart")) : mimePartClass, elQName);
                //delegate the unmarshalling
                ExtensibilityElement extEl = extDsr.unmarshall(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart")) : mimePartClass, elQName, extElements, def, extReg);
                // Children are added in document order, which marshall reproduces on output.
                mimePart.addExtensibilityElement(extEl);
                extElements = XmlUtil.getNextElementSibling(extElements);
            }

            ret.addMIMEPart(mimePart);

            mimeParts = XmlUtil.getNextElementSibling(mimeParts);
        }

        return ret;
    }

    /**
     * loads the named class, turning a missing class into NoClassDefFoundError
     */
    static Class classForName(String className) {
        try {
            // A missing class becomes NoClassDefFoundError, so callers need not handle the checked
            // exception.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
