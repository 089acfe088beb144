package javax.wsdl.xml;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads WSDL documents and creates the corresponding definitions.
 */

public interface WSDLReader {

    /**
     * Set a feature of the reader.
     *
     * @param name The feature name, which is a fully-qualified URI.
     * @param value The value to set the feature to.
     * @exception java.lang.IllegalArgumentException If the feature is not recognized or cannot be
     *     set.
     */
    public void setFeature(String name, boolean value) throws IllegalArgumentException;

    /**
     * Get the current setting for a feature.
     *
     * @param name The feature name, which is a fully-qualified URI.
     * @return The requested feature's status.
     * @exception java.lang.IllegalArgumentException If the feature is not recognized.
     */
    public boolean getFeature(String name) throws IllegalArgumentException;

    /** Set the extension registry to be used by this reader. */
    public void setExtensionRegistry(ExtensionRegistry extReg);

    /** Get the extension registry used by this reader. */
    public ExtensionRegistry getExtensionRegistry();

    /**
     * Set the name of the factory implementation class. This operation is optional.
     *
     * @exception java.lang.UnsupportedOperationException If the reader does not support it.
     */
    public void setFactoryImplName(String factoryImplName) throws UnsupportedOperationException;

    /**
     * Get the name of the factory implementation class.
     */
    public String getFactoryImplName();

    /**
     * Parse a WSDL document, from the location provided, and return the corresponding definition.
     *
     * @param contextURI URI to the actual document.
     * @param wsdlURI URI of the WSDL document to parse.
     * @return The corresponding definition
     * @exception javax.wsdl.WSDLException If any error occurs parsing the definition
     */
    public Definition readWSDL(String contextURI, String wsdlURI) throws WSDLException;

    /**
     * Parse the Definition from the Element representing a <definition> element in a WSDL document.
     * The Definition Element may be just a portion of the total WSDL document.
     *
     * @param contextURI The document's original URI. This is the URI from which the document can be
     *     retrieved again if necessary. (It may be a relative URI).
     * @param source The element which represents the <definition> element in the XML document.
     * @return The corresponding definition
     * @exception javax.wsdl.WSDLException If any error occurs parsing the definition
     */
    public Definition readWSDL(String contextURI, Element source) throws WSDLException;

    /**
     * Parse a WSDL document and return a definition by browsing through the document and finding
     * the <wsdl:definition> element. This method allows readers to retrieve the wsdl definition from
     * within an already parsed document.
     *
     * @param contextURI The document's original URI. This is the URI from which the document can be
     *     retrieved again if necessary. (It may be a relative URI).
     * @param wsdlDoc The parsed W3C representation of the WSDL document. The root element of this
     *     DOM tree could be the <wsdl:definition> element or the definition element could be
     *     embedded within some other element.
     * @return The corresponding definition
     * @exception javax.wsdl.WSDLException If any error occurs parsing the definition
     */
    public Definition readWSDL(String contextURI, Document wsdlDoc) throws WSDLException;

    /**
     * Returns the WSDL definition read from the given input source.
     *
     * @param contextURI The document's original URI. This is the URI from which the document can be
     *     retrieved again if necessary (it may be a relative URI).
     * @param source An InputSource which contains a reference to a complete WSDL document.
     * @return The corresponding definition.
     * @exception javax.wsdl.WSDLException If any error occurs parsing the definition
     */
    public Definition readWSDL(String contextURI, InputSource source) throws WSDLException;
}
