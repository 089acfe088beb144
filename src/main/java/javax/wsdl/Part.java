package javax.wsdl;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Represents a part in a WSDL definition.
 */

public interface Part extends Serializable {

    /**
     * Gets the name of this part.
     *
     * @return The name
     */
    public String getName();

    /**
     * Gets the element qname for this part.
     *
     * @return The element qname
     */
    public QName getElementName();

    /**
     * Gets the type qname for this part.
     *
     * @return The type name
     */
    public QName getTypeName();

    /**
     * Returns the documentation element
     */
    public Element getDocumentationElement();

    /**
     * Sets the name of this part.
     *
     * @param name The name to be set
     */
    public void setName(String name);

    /**
     * Sets the element qname for this part.
     *
     * @param qName The element qname to be set
     */
    public void setElementName(QName qName);

    /**
     * Set the type qname for this part.
     *
     * @param qName The type qname to be set
     */
    public void setTypeName(QName qName);

    /**
     * Sets the documentation element
     *
     * @param documentationElement The DOM element for the <documentation> element
     */
    public void setDocumentationElement(Element documentationElement);
}
