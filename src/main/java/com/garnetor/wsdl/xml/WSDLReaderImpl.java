package com.garnetor.wsdl.xml;

import com.garnetor.util.ElementHelper;
import com.garnetor.wsdl.DefinitionImpl;
import com.garnetor.wsdl.OperationImpl;
import com.garnetor.wsdl.PortTypeImpl;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.wsdl.util.XmlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

public class WSDLReaderImpl  implements WSDLReader
  {
  public static final String FEATURE_VERBOSE = "verbose";
  public static final String FEATURE_IMPORT_DOCUMENTS = "importDocuments";
  public static final String FEATURE_STRICT_SYNTAX = "strictSyntax";
  public static final String FEATURE_WSDL_SYNTAX_CHECKING = "WSDLSyntaxChecking";

  /*********************************************************************************************************************
  * Fields
  ********************************************************************************************************************/

  /** The registry used for ExtensibilityElements. */
  protected ExtensionRegistry extReg = null;
  /** The name of the WSDLFactory implementation class. */
  protected String factoryImplName = null;
  /** Flag representing verbose mode. If set to true, progress messages
  * are printed to standard output during WSDL parsing.
  */
  protected boolean verbose = false;
  /** Flag toggling import document resolution. If set to true, imported documents
  * will be parsed.
  */
  protected boolean importDocuments = true;

  /**
   * Defaults are non-strict ordering with syntax checking on. Imports are resolved by default as
   * well.
   */
  private boolean strictSyntax = false;
  private boolean WSDLSyntaxChecking = true;

  /*********************************************************************************************************************
  * Default constructor.
  ********************************************************************************************************************/
  public WSDLReaderImpl ()
    {
    // A default reader is lenient about element order.
    this( false );
    }

  /*********************************************************************************************************************
  * Creates a reader with the given strict syntax setting.
  ********************************************************************************************************************/
  public WSDLReaderImpl(boolean strictSyntax)
    {
    this.strictSyntax = strictSyntax;
    }

  /*********************************************************************************************************************
  * Sets a specific feature on the reader.
  * @param name The feature name.
  * @param value The feature value.
  ********************************************************************************************************************/
  public void setFeature ( String name, boolean value )
  throws IllegalArgumentException
    {
    // Names must match one of the FEATURE_ constants exactly, case included. Any other name
    // throws.
    if ( name == null ) throw new IllegalArgumentException ( "Feature name must not be null." );
    if ( FEATURE_VERBOSE.equals ( name ) ) verbose = value;
    else if ( FEATURE_IMPORT_DOCUMENTS.equals ( name ) ) importDocuments = value;
    else if ( FEATURE_STRICT_SYNTAX.equals ( name ) ) strictSyntax = value;
    else if ( FEATURE_WSDL_SYNTAX_CHECKING.equals ( name ) ) WSDLSyntaxChecking = value;
    else
      throw new IllegalArgumentException ( "Feature name '" + name  + "'" + "not recognized" );
    }

  /*********************************************************************************************************************
  * Gets the value of a specific feature.
  * @param name The feature name.
  ********************************************************************************************************************/
  public boolean getFeature ( String name )
  throws IllegalArgumentException
    {
    if ( name == null ) throw new IllegalArgumentException ( "Feature name must not be null." );
    // Same name rules as setFeature: a null or unknown name throws instead of returning false.
    if ( FEATURE_VERBOSE.equals ( name ) ) return verbose;
    if ( FEATURE_IMPORT_DOCUMENTS.equals ( name ) ) return importDocuments;
    if ( FEATURE_STRICT_SYNTAX.equals ( name ) ) return strictSyntax;
    if ( FEATURE_WSDL_SYNTAX_CHECKING.equals ( name ) ) return WSDLSyntaxChecking;
    else
      throw new IllegalArgumentException ( "Feature name '" + name  + "'" + "not recognized" );
    }

  /*********************************************************************************************************************
  * Sets the extension registry for extensions to WSDL.
  * @param extReg The ExtensionRegistry instance.
  ********************************************************************************************************************/
  public void setExtensionRegistry ( ExtensionRegistry extReg )
    {
    this.extReg = extReg;
    }

  /*********************************************************************************************************************
  * Gets the current extension registry in use.
  ********************************************************************************************************************/
  public ExtensionRegistry getExtensionRegistry()
    {
    return extReg;
    }

  /*********************************************************************************************************************
  * Sets the fully qualified class name of the WSDLFactory implementation class used during parsing.
  * e.g. <code>"com.acme.wom.DefinitionImpl"</code>.
  * When a value of <code>null</code> is used, the default implementation is used.
  * @param factoryImplName The fully qualified class name for the WSDLFactory implementation.
  ********************************************************************************************************************/
  public void setFactoryImplName ( String factoryImplName )
  throws UnsupportedOperationException
    {
    this.factoryImplName = factoryImplName;
    }

  public String getFactoryImplName()
    {
    return factoryImplName;
    }

  /*********************************************************************************************************************
  * Reads a WSDL from a specified URI.
  * @param contextURI The context URI on which for the documentURI parameter. May be null.
  * @param wsdlURI The URI where the WSDL document for this definition should be read from.
  * It may be relative to the specified context.
  * @return A new Definition object.
  * @throws WSDLException if an error occurs during parsing.
  ********************************************************************************************************************/
  public Definition readWSDL( String contextURI, String wsdlURI )
  throws WSDLException
    {
    Endpoint endpoint;
    InputMessage inputMessage;
    int statusCode;
    try
      {
      endpoint = XmlUtil.createEndpoint ( contextURI, wsdlURI );
      Connection connection = endpoint.newConnection ( TransportMethod.GET );
      inputMessage = connection.getInputMessage();
      statusCode = inputMessage.getStatusCode();
      }
    catch ( Exception exc )
      {
      // Any failure while resolving or fetching is reported with the URI as given, before
      // resolution.
      throw new WSDLException (
        "INVALID_WSDL", "Cannot get WSDL at '" + wsdlURI +
        ( contextURI != null ? "' relative to '" + contextURI + "'." : "'." ) +
        "\nException occured: " + exc.toString() );
      }
    // Only status 400 and above is rejected. Any lower status has its body handed to the parser.
    if ( statusCode >= 400 )
      throw new WSDLException (
        "INVALID_WSDL", "Cannot get WSDL from URL '" + endpoint.toExternalForm() +
        "' (status code " + statusCode + ")" );

    Element impEl;
    try
      {
      DocumentBuilder docB;
      DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
      // Namespace awareness is required. Elements are matched by QName, and prefixed attribute
      // values are expanded to namespaces.
      docBF.setNamespaceAware( true );
      // NO Validation for WSDL files
      docBF.setValidating( false );
      // Turns off external general and parameter entities and external DTD loading, for parsers
      // that support those features.
      disableExternalEntities( docBF );
      docB = docBF.newDocumentBuilder();
      Document doc = docB.parse ( inputMessage );
      impEl = doc.getDocumentElement();
      }
    catch ( Exception pce )
      {
      // Only the message is kept. A parser exception with a null message yields a WSDLException
      // with no detail.
      throw new WSDLException ( "PARSER_ERROR", pce.getMessage() );
      }

    // The base URI is the resolved endpoint, not wsdlURI as given. Relative imports therefore
    // resolve against the actual location, and importedDefs keys use the same form.
    Definition def = readWSDL( endpoint.toExternalForm(), impEl );
    return def;
    } // readWSDL(URI)

  /*********************************************************************************************************************
  * Reads a WSDL Document.
  * @param documentBaseURI The URL of the WSDL document.
  * @param definitionsElement The XML DOM Element with the WSDL document. It must be a definitions element.
  * @return a Definition representing the document.
  * @throws WSDLException if an error occurs during parsing.
  ********************************************************************************************************************/
  public Definition readWSDL( String documentBaseURI, Element definitionsElement )
  throws WSDLException
    {
    if ( verbose )
      System.out.println( "Reading document at '" + documentBaseURI + "'.");

    // One map of maps spans the root and every imported document. "definitions" maps QName(null,
    // baseURI) to each Definition read. "message", "portType" and "binding" hold only placeholders
    // made when an item is referenced before it is defined. Defining such an item removes its
    // placeholder, so any entry still present after parsing names a reference that was never
    // defined.
    Map globalMap = new HashMap();
    globalMap.put("definitions", new HashMap());
    globalMap.put("message",     new HashMap());
    globalMap.put("portType",    new HashMap());
    globalMap.put("binding",     new HashMap());

    Definition definitions = parseDefinitions( definitionsElement, documentBaseURI, null, globalMap);

    // Runs only after the root and all imports are parsed, so a reference may point forward in the
    // document or into another document.
    if (WSDLSyntaxChecking)
      WSDLUtil.checkWSDLSyntax(globalMap);

    return definitions;
    }  // readWSDL(URI,Element)

  public Definition readWSDL( String documentBaseURI, org.w3c.dom.Document wsdlDocument )
  throws WSDLException
    {
    if (wsdlDocument == null)
      throw new WSDLException("INVALID_WSDL", "Given XML Document can be null.");
    return readWSDL( documentBaseURI, wsdlDocument.getDocumentElement() );
    }  // readWSDL

  /**
   * Reads a WSDL using a specified InputSource.
   *
   * @param documentBaseURI The URI of the WSDL document.
   * @param inputSource The source to read the Definition from.
   * @return A new Definition object.
   * @throws WSDLException if an error occurs during parsing.
   */
  public Definition readWSDL( String documentBaseURI, InputSource inputSource )
  throws WSDLException
    {
    return readWSDL(documentBaseURI, parseDocument(inputSource).getDocumentElement());
    }

  private static Document parseDocument(InputSource is) throws WSDLException {
    DocumentBuilder builder = null;

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // NO Validation for WSDL files
    factory.setValidating(false);
    disableExternalEntities(factory);

    Document doc = null;
    try{
      builder  = factory.newDocumentBuilder();
      doc = builder.parse(is);
    }
    catch ( Throwable t )
    {
      // Catches Throwable, so I/O errors and parser errors alike surface as PARSER_ERROR with the
      // cause attached.
      throw new WSDLException( "PARSER_ERROR", "Error parsing pregenerated WSDL ", t);
    }

    return doc;
  }

  /**
   * Turns off resolution of external entities and external DTDs where the parser supports it.
   */
  private static void disableExternalEntities(DocumentBuilderFactory factory)
  {
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // This feature name belongs to Apache Xerces. Other parsers may reject it and land in the
      // catch below.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException e) {
      // the parser does not support these features
    }
  }

  /*********************************************************************************************************************
  * Parses an XML Element to extract namespace definitions of the current element.
  ********************************************************************************************************************/
  private void extractNamespaces( Definition def, Element el )
    {
    NamedNodeMap attrList = el.getAttributes();
    int len = attrList.getLength();
    for ( int i = 0; i < len; i++ )
      {
      Attr attr = (Attr) attrList.item (i);
      // "xmlns:" is 6 characters, so xmlns:tns="..." registers prefix "tns". A plain xmlns
      // registers the default namespace under "". Only declarations on this one element are read.
      if ( attr.getName().startsWith ( "xmlns:" ) )
        def.addNamespace ( attr.getName().substring ( 6 ), attr.getValue() );
      else if ( "xmlns".equals ( attr.getName() ) ) def.addNamespace ( "", attr.getValue() );
      } // for i
    }

  /*******************************************************************************************************************
  * Parses the root WSDL definitions element into a new Definition.
  * @param el - This is the element that needs to be parsed.
  * @param documentBaseURI - The URI of the document
  * @param importedDefs - already imported definitions indexed by their URI, may be null.
  * @param globalMap - The global map that holds the QNames -> Object mapping.
  *******************************************************************************************************************/
  private Definition parseDefinitions( Element el, String documentBaseURI, Map importedDefs, Map globalMap)
  throws WSDLException
    {
    XmlUtil.checkElementName(el, XmlUtil.DEFINITIONS_QNAME);

    // A null factoryImplName selects the built-in factory. A new factory is created for each
    // document parsed, imports included.
    WSDLFactory wsdlFactory = WSDLFactory.newInstance(
                                factoryImplName != null ? factoryImplName
                                                        : "com.garnetor.wsdl.factory.WSDLFactoryImpl");
    Definition def = wsdlFactory.newDefinition();

    // Registered before any child is parsed, so lookups made while parsing imported documents
    // already see this Definition.
    putToHashmap(globalMap, "definitions", new QName(null, documentBaseURI != null ? documentBaseURI : ""), def);
    // With no registry the Definition gets none. The first extensibility element, including a
    // schema inside <types>, then fails with CONFIGURATION_ERROR.
    if (extReg != null)
      def.setExtensionRegistry ( extReg );
    if (documentBaseURI != null)
      def.setDocumentBaseURI(documentBaseURI);
    // First of all, set the namespaces
    extractNamespaces( def, el );
    // Messages, port types, bindings and services defined in this document are qualified with this
    // namespace.
    String definitionNamespace = XmlUtil.getAttribute ( el, "targetNamespace" );
    // Name attribute is optional
    String definitionName = XmlUtil.getAttribute ( el, "name" );
    def.setTargetNamespace ( definitionNamespace );
    // Without a name attribute the Definition's QName is null.
    if (definitionName != null )
      def.setQName(new QName(definitionNamespace, definitionName ));
    else
      def.setQName(null);

    el = XmlUtil.getFirstChildElement ( el );
    // Strict mode enforces the order documentation?, import*, types?, message*, portType*,
    // binding*, service*. A known WSDL element out of that order falls through to the last loop
    // and is handed to the extension registry as an extensibility element.
    if (strictSyntax)
      {
      // Parse top-level documentation elements
      if  (XmlUtil.testElementName ( el, XmlUtil.DOCUMENTATION_QNAME ))
        {
        def.setDocumentationElement ( el );
        el = XmlUtil.getNextElementSibling ( el );
        }

      // Parse imports
      while ( XmlUtil.testElementName(el, XmlUtil.IMPORT_QNAME) )
        {
        // if no import references were found yet in this definition
        if ( importedDefs == null )
          importedDefs = new HashMap();
        // the first definition imported is this one
        if ( documentBaseURI != null )
          importedDefs.put ( documentBaseURI, def );
        // importedDefs is shared down the whole import tree and keyed by resolved URI. The
        // importing document is recorded before recursing, so an import cycle leading back to it
        // reuses this Definition instead of fetching and parsing it again. A document is recorded
        // only when it contains an import itself.
        parseImport ( el, def, importedDefs, globalMap);
        el = XmlUtil.getNextElementSibling ( el );
        }
      // Now, collect types for the def
      if  ( XmlUtil.testElementName ( el, XmlUtil.TYPES_QNAME ) )
        {
        parseTypes ( el, def );
        el = XmlUtil.getNextElementSibling ( el );
        }
      // Now, collect messages for the def
      while ( XmlUtil.testElementName(el, XmlUtil.MESSAGE_QNAME) )
        {
        parseMessage ( el, def, globalMap );
        el = XmlUtil.getNextElementSibling ( el );
        }
      // Now, collect port types for the def
      while ( XmlUtil.testElementName(el, XmlUtil.PORTTYPE_QNAME) )
        {
        parsePortType ( el, def, globalMap );
        el = XmlUtil.getNextElementSibling ( el );
        }
      // Now, collect bindings for the def
      while ( XmlUtil.testElementName(el, XmlUtil.BINDING_QNAME) )
        {
        parseBinding ( el, def, globalMap);
        el = XmlUtil.getNextElementSibling ( el );
        }
      // Now, collect services for the def
      while ( XmlUtil.testElementName(el, XmlUtil.SERVICE_QNAME) )
        {
        parseService ( el, def, globalMap );
        el = XmlUtil.getNextElementSibling ( el );
        }
      // Extensibility elements
      while ( el != null )
        {
        def.addExtensibilityElement( parseExtensibilityElement (
            (definitionClass == null ? (definitionClass = classForName("javax.wsdl.Definition")) : definitionClass),
            def, el ) );
        el = XmlUtil.getNextElementSibling ( el );
        }
      } // strictSyntax

    else // not strictSyntax
    {
      // Non-strict mode accepts top-level elements in any order and any number. Anything not
      // recognised goes to the extension registry.
      while (el != null)
        {
        if (XmlUtil.testElementName(el, XmlUtil.DOCUMENTATION_QNAME))
          def.setDocumentationElement(el);

        // Parse imports
        else if ( XmlUtil.testElementName(el, XmlUtil.IMPORT_QNAME) )
          {
          // if no import references were found yet in this definition
          if ( importedDefs == null )
            importedDefs = new HashMap();
          // the first definition imported is this one
          if ( documentBaseURI != null )
            importedDefs.put ( documentBaseURI, def );
          // Same cycle protection as in strict mode: this document is registered under its base
          // URI before the imported one is parsed.
          parseImport ( el, def, importedDefs, globalMap);
          }
        // Now, collect types for the def
        else if  ( XmlUtil.testElementName ( el, XmlUtil.TYPES_QNAME ) )
          parseTypes ( el, def );
        // Now, collect messages for the def
        else if  ( XmlUtil.testElementName ( el, XmlUtil.MESSAGE_QNAME ) )
          parseMessage ( el, def, globalMap );
        // Now, collect port types for the def
        else if  ( XmlUtil.testElementName ( el, XmlUtil.PORTTYPE_QNAME ) )
          parsePortType ( el, def, globalMap );
        // Now, collect bindings for the def
        else if  ( XmlUtil.testElementName ( el, XmlUtil.BINDING_QNAME ) )
          parseBinding ( el, def, globalMap);
        // Now, collect services for the def
        else if  ( XmlUtil.testElementName ( el, XmlUtil.SERVICE_QNAME ) )
          parseService ( el, def, globalMap );
        // Extensibility elements
        else if (el != null)
          def.addExtensibilityElement( parseExtensibilityElement ((definitionClass == null ? (definitionClass = classForName("javax.wsdl.Definition")) : definitionClass), def, el ) );

        el = XmlUtil.getNextElementSibling(el);
        }
      }
    return def;
    }

  /*******************************************************************************************************************
  * Parses import nodes.
  * @param el - the element from which import elements are found and parsed.
  * @param def - the parent def, within which this import has been found.
  *******************************************************************************************************************/
  private void parseImport( Element el, Definition def, Map importedDefs, Map globalMap )
    throws WSDLException
    {
    Import imp = def.createImport();
    imp.setNamespaceURI( XmlUtil.checkAttribute( el, "namespace" ) );
    imp.setLocationURI(  XmlUtil.checkAttribute( el, "location" ) );
    // When importDocuments is false, the import records only its namespace and location. Nothing
    // is fetched, so items in that document cannot satisfy references here.
    if ( importDocuments )
      {
      try
        {
        Definition importedDef;
        String importURL = imp.getLocationURI();
        String documentBaseURI = def.getDocumentBaseURI();
        Endpoint endpoint = XmlUtil.createEndpoint(documentBaseURI, importURL );
        // The key is the resolved external form, so a document reached again through the same
        // resolved URI is not fetched twice.
        importedDef = (Definition) importedDefs.get ( endpoint.toExternalForm() );
        if (importedDef == null)
          {
          Connection connection = endpoint.newConnection ( TransportMethod.GET );
          InputMessage inputMessage = connection.getInputMessage();
          int statusCode = inputMessage.getStatusCode();
          // Only status 400 and above is rejected. Every lower status, redirects included, has its
          // body parsed as WSDL.
          if ( statusCode >= 400 )  {
            throw new WSDLException (
              "INVALID_WSDL", "Cannot read WSDL from URL '" + endpoint.toExternalForm() +
              "' (status code " + statusCode + ")" );
            }
          DocumentBuilder docB;
          try {
            DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
            docBF.setNamespaceAware( true );
            // NO Validation for WSDL files
            docBF.setValidating( false );
            disableExternalEntities( docBF );
            docB = docBF.newDocumentBuilder();
            } catch ( ParserConfigurationException pce ) {
            throw new WSDLException ( "PARSER_ERROR", pce.getMessage() );
            }
          Document doc = docB.parse ( inputMessage );
          Element impEl = doc.getDocumentElement();
          // A fetched document whose root is not <definitions> is accepted without error, and the
          // import is left with no Definition.
          if ( XmlUtil.testElementName ( impEl, XmlUtil.DEFINITIONS_QNAME ) )
            {
            if ( verbose )
              System.out.println ( "Importing document '" + endpoint.toExternalForm() + "'." );
            importedDef = parseDefinitions( impEl, endpoint.toExternalForm(), importedDefs, globalMap);
            }                 
          }
        if ( importedDef != null ) imp.setDefinition ( importedDef );
        }
      catch ( Throwable t )
        {
        // Every failure is rewrapped as PARSER_ERROR carrying only the text and class name. That
        // includes the status-code WSDLException above and errors from the recursive parse. The
        // original exception is not attached as a cause.
        throw new WSDLException ( "PARSER_ERROR",
          "Cannot process import: '" + t.getMessage() + "' (" + t.getClass().getName() + ")" );
        }
      }
    // An <import> may contain only documentation elements. Anything else ends parsing with
    // INVALID_WSDL.
    Element child = XmlUtil.getFirstChildElement ( el );
    while ( child != null )
      {
      if ( XmlUtil.testElementName ( child, XmlUtil.DOCUMENTATION_QNAME ) )
        {
        imp.setDocumentationElement ( child );
        }
      else
        {
        throw new WSDLException (
          "INVALID_WSDL", "Unexpected element '" + child.getNamespaceURI()
          + ":" + child.getNodeName() + "' in <import> node" );
        }
      child = XmlUtil.getNextElementSibling( child );
      } // while
    def.addImport ( imp );
    }


  /*******************************************************************************************************************
  * Parses types nodes.
  * @param el - the <types> element to be parsed
  * @param def - the parent def, within which these types have been found.
  *******************************************************************************************************************/
  private static void parseTypes( Element el, Definition def )
  throws WSDLException
    {
    Element schemaEl;
    Types types = def.createTypes();
    schemaEl = XmlUtil.getFirstChildElement ( el );
    while ( schemaEl != null )
      {
      if ( XmlUtil.testElementName ( schemaEl, XmlUtil.DOCUMENTATION_QNAME ) )
        {
        types.setDocumentationElement ( schemaEl );
        }
      else
        {
        // Every non-documentation child of <types>, typically a schema, goes to the extension
        // registry under the Types parent class.
        types.addExtensibilityElement( parseExtensibilityElement (
            (typesClass == null ? (typesClass = classForName("javax.wsdl.Types")) : typesClass),
            def, schemaEl ) );
        }
      schemaEl = XmlUtil.getNextElementSibling ( schemaEl );
      }
    def.setTypes ( types );
    }

  /*******************************************************************************************************************
  * Parses a message node.
  * @param el - the element from which the <message> elements are found and parsed
  * @param def - the parent def, within which this message has been found.
  *******************************************************************************************************************/
  private static void parseMessage( Element el, Definition def, Map globalMap )
  throws WSDLException
    {
    Element parts;
    Message msg = null;
    // Message name may not be omitted
    String name = XmlUtil.checkAttribute( el, "name" );
    if (name != null)
      {
      // Qualified with this document's target namespace. Equal local names in documents with
      // different target namespaces are therefore different messages.
      QName messageName = new QName(def.getTargetNamespace(), name);

      // A hit is either a placeholder left by an earlier <input>, <output> or <fault>, or a
      // message already defined in some document. Only an undefined placeholder may be completed.
      // The placeholder object itself becomes the definition, so earlier references see its parts.
      msg = (Message)getFromHashmap(globalMap, "message", messageName);

      if (msg != null)
        {
        if (msg.isUndefined() == false)
          throw new WSDLException("INVALID_WSDL", "Message '" + msg.getQName() + "' is duplicated.");
        else
          removeFromHashmap(globalMap, "message", messageName);
        }
      else
        {
        msg = def.createMessage();
        msg.setQName(messageName);
        }
      }
    msg.setUndefined(false);
    for ( parts = XmlUtil.getFirstChildElement ( el ); parts != null;  parts = XmlUtil.getNextElementSibling( parts ) )
      {
      if ( XmlUtil.testElementName(parts, XmlUtil.DOCUMENTATION_QNAME) )
        {
        msg.setDocumentationElement(parts);
        }
      else if ( XmlUtil.testElementName(parts, XmlUtil.PART_QNAME) )
        {
        parsePart( parts, def, msg );
        }
      else
        {
        throw new WSDLException (
          "INVALID_WSDL", "Unexpected element '" + parts.getNamespaceURI()
          + ":" + parts.getNodeName() + "' in <message> node" );
        }
      }
    def.addMessage( msg );
    }

  /**
   * Parses a message's part nodes.
   * @param el - the element from which the <part> elements are found and parsed
   * @param def - the parent def, within which this part has been found.
   * @param msg - the parent message, within which this part has been found.
   */
  private static void parsePart(Element el, Definition def, Message msg)
    throws WSDLException
  {
    Part part = def.createPart();
    // The name is required. Element and type are both optional, and neither is checked against the
    // other here.
    part.setName(XmlUtil.checkAttribute( el, "name" ));

    part.setElementName(XmlUtil.expandQName( el, XmlUtil.getAttribute( el, "element" )));
    part.setTypeName(XmlUtil.expandQName( el, XmlUtil.getAttribute( el, "type" )));

    // Parse documentation elements
    Element chldEl = XmlUtil.getFirstChildElement( el );

    while ( chldEl != null ) {
      // Only documentation children are allowed inside a <part>.
      XmlUtil.checkElementName(chldEl, XmlUtil.DOCUMENTATION_QNAME);
      part.setDocumentationElement(chldEl);
      chldEl = XmlUtil.getNextElementSibling( chldEl );
    }

    msg.addPart(part);
  }

  /*******************************************************************************************************************
  * Parses a <code>portType</code> node.
  * @param el the XML element to be parsed.
  * @param def the <code>Definition</code> that the refferenced node belongs to.
  * @param globalMap The global map that holds the QNames -> Object mapping.
  *******************************************************************************************************************/
  private static void parsePortType( Element el, Definition def, Map globalMap )
  throws WSDLException
    {
    Element ops;
    PortType pType = null;
    // PortType name may not be omitted
    String name = XmlUtil.checkAttribute( el, "name" );
    if (name != null )
      {
      QName portTypeName = new QName(def.getTargetNamespace(), name);

      // A hit is either a placeholder made by a <binding> type attribute or a port type already
      // defined in a document read so far. Only an undefined placeholder may be completed, and it
      // is reused so that the binding keeps pointing at this object.
      pType = (PortType)getFromHashmap(globalMap, "portType", portTypeName );

      if (pType != null)
        {
        if (pType.isUndefined() == false)
          throw new WSDLException ( "INVALID_WSDL", "PortType '" + pType.getQName() + "' is duplicated.");
        else
          removeFromHashmap(globalMap, "portType", portTypeName);
        }
      else
        {
        pType = def.createPortType();
        pType.setQName (portTypeName);
        }
      }
    pType.setUndefined(false);
    for ( ops = XmlUtil.getFirstChildElement ( el ); ops != null;  ops = XmlUtil.getNextElementSibling ( ops ) )
      {
      if ( XmlUtil.testElementName ( ops, XmlUtil.DOCUMENTATION_QNAME ) )
        {
        pType.setDocumentationElement(ops);
        }
      else if ( XmlUtil.testElementName ( ops, XmlUtil.OPERATION_QNAME ) )
        {
        parseOperations ( ops, def, pType, globalMap );
        }
      else
        {
        throw new WSDLException ( "INVALID_WSDL",
          "Unexpected element '" + ops.getNamespaceURI() + ":" + ops.getNodeName() + "' in <portType> node" );
        }
      }
    def.addPortType(pType);
    }

  /*******************************************************************************************************************
  * Parses operations from a portType node.
  * @param el the XML element to be parsed.
  * @param def the <code>Definition</code> that the refferenced node belongs to.
  * @param pType the portType node to which the referenced operation belongs.
  *******************************************************************************************************************/
  private static void parseOperations ( Element el, Definition def, PortType pType, Map globalMap )
  throws WSDLException
    {
    Element opIn;
    int operationType = 0;
    Input opInput;
    Output opOutput;
    Operation op = null;

    // operation name may not be omitted
    String name = XmlUtil.checkAttribute( el, "name" );

    op = def.createOperation();
    op.setName(name);
    op.setUndefined(false);

    // parameterOrder is optional and is split by XmlUtil.toList.
    op.setParameterOrdering(XmlUtil.toList(XmlUtil.getAttribute (el, "parameterOrder")));
    // Determine operation type
    for (opIn = XmlUtil.getFirstChildElement  (el); opIn != null; opIn = XmlUtil.getNextElementSibling  (opIn))
      {
      // Parse top-level documentation elements
      if  (XmlUtil.testElementName  (opIn, XmlUtil.DOCUMENTATION_QNAME))
        {
        op.setDocumentationElement(opIn);
        }
      else if  (XmlUtil.testElementName  (opIn, XmlUtil.INPUT_QNAME))
        {
        parseInput  (opIn, def, op, globalMap);
        // Encodes the order of the <input> and <output> children. Each one shifts the code two
        // bits left, then adds 1 for an input or 2 for an output. Input alone gives 1, output
        // alone gives 2, input then output gives (1<<2)+2 = 6, and output then input gives
        // (2<<2)+1 = 9. Faults leave the code unchanged.
        operationType <<= 2;
        operationType++;
        }
      else if  (XmlUtil.testElementName  (opIn, XmlUtil.OUTPUT_QNAME))
        {
        parseOutput  (opIn, def, op, globalMap);
        operationType <<= 2;
        operationType += 2;
        }
      else if  (XmlUtil.testElementName  (opIn, XmlUtil.FAULT_QNAME))
        {
        // Faults are collected but do not change the operation type code.
        parseFault  (opIn, def, op, globalMap);
        }
      else
        {
        throw new WSDLException("INVALID_WSDL",
                                "Unexpected element '" + opIn.getNamespaceURI()
                                + ":" + opIn.getNodeName()
                                + "' in <operations> node");
        }
      }

    // Every other code is rejected. No input or output gives 0, two inputs give (1<<2)+1 = 5, and
    // input-output-input gives 25. Each style therefore admits exactly one child order.
    switch (operationType)
      {
      case 1:
        op.setStyle(OperationType.ONE_WAY);
        break;
      case 2:
        op.setStyle(OperationType.NOTIFICATION);
        break;
      case 6:
        op.setStyle(OperationType.REQUEST_RESPONSE);
        break;
      case 9:
        op.setStyle(OperationType.SOLICIT_RESPONSE);
        break;
      default:
        throw new WSDLException("INVALID_WSDL",
                                "Invalid operationType in portType '" + el.getNamespaceURI()
                                + ":" + el.getNodeName() + "'");
      }

    opInput =  op.getInput();
    opOutput = op.getOutput();

    // Operations are matched by name together with input and output names and presence, so
    // overloaded operations stay distinct. A match that reports isUndefined() is a stub made by a
    // binding parsed earlier. It is filled in place so the BindingOperation already holding it
    // sees the full operation. Any other match is a duplicate. The port type must be a
    // PortTypeImpl.
    Operation portOp = ((PortTypeImpl)pType).getOperationAdvanced
      (
      op.getName(),
      ( opInput  != null ) ? opInput.getName()  : null,
      ( opOutput != null ) ? opOutput.getName() : null,
      ( opInput  != null ),
      ( opOutput != null )
      );

    if ( portOp != null )
      {
      if ( portOp.isUndefined() == false )
        throw new WSDLException
              ("INVALID_WSDL",
               "Duplicated operation: '" + op.getName()
               + "' in PortType: '" + pType.getQName() + "'");

      // Fill in the previously referenced, undefined operation
      ((OperationImpl)portOp).redefine(op);
      portOp.setUndefined( false );
      }
    else
      {
      pType.addOperation ( op );
      }
    }

  /**
   * Parses an operation's input node.
   * @param el - the element from which the <input> elements are found and parsed
   * @param def - the parent def, within which this input has been found.
   * @param op - the parent operation, within which this input has been found.
   */
  private static void parseInput(Element el, Definition def, Operation op, Map globalMap )
    throws WSDLException
  {
    Input input = def.createInput();

    String name = XmlUtil.getAttribute( el, "name" );

    QName messageName = XmlUtil.expandQName( el, XmlUtil.checkAttribute( el, "message" ));

    input.setName(name);

    if (messageName != null)
      {
      Message message = (Message)getFromHashmap(globalMap, "message", messageName);

      if (message == null)
        {
        message = def.createMessage();
        message.setQName(messageName);
        // Placeholder for a message referenced before its definition. parseMessage later removes
        // it and completes this same object.
        putToHashmap(globalMap, "message", messageName, message);
        }

      input.setMessage(message);
      }

    // Parse documentation elements
    Element inEl = XmlUtil.getFirstChildElement( el );

    while ( inEl != null ) {
      if (XmlUtil.testElementName(inEl, XmlUtil.DOCUMENTATION_QNAME))
        {
        input.setDocumentationElement(inEl);
        }
      else
        {
        throw new WSDLException ( "INVALID_WSDL",
                       "Unexpected element '" + inEl.getNamespaceURI()
                       + ":" + inEl.getNodeName()
                       + "' in <input> node" );
        }

      inEl = XmlUtil.getNextElementSibling( inEl );
    }
    op.setInput(input);
  }

  /**
   * Parses an operation's output node.
   * @param el - the element from which the <output> elements are found and parsed
   * @param def - the parent def, within which this output has been found.
   * @param op - the parent operation, within which this output has been found.
   */
  private static void parseOutput(Element el, Definition def, Operation op, Map globalMap )
    throws WSDLException
  {
    Output output = def.createOutput();

    String name = XmlUtil.getAttribute( el, "name" );
    QName messageName = XmlUtil.expandQName( el, XmlUtil.checkAttribute( el, "message" ));
    output.setName(name);

    if (messageName != null)
    {
      Message message = (Message)getFromHashmap(globalMap, "message", messageName);
      if (message == null)
      {
        message = def.createMessage();
        message.setQName(messageName);
        // Same placeholder rule as for input messages, sharing the one "message" map.
        putToHashmap(globalMap, "message", messageName, message);
      }
      output.setMessage(message);
    }

    Element inEl = XmlUtil.getFirstChildElement(el);

    while ( inEl != null ) {
      if (XmlUtil.testElementName(inEl, XmlUtil.DOCUMENTATION_QNAME))
        {
        output.setDocumentationElement(inEl);
        }
      else
        {
        throw new WSDLException ( "INVALID_WSDL",
                       "Unexpected element '" + inEl.getNamespaceURI()
                       + ":" + inEl.getNodeName()
                       + "' in <output> node" );
        }
      inEl = XmlUtil.getNextElementSibling(inEl);
    }
    op.setOutput(output);
  }

  /**
   * Parses an operation's fault node.
   * @param el - the element from which the <fault> elements are found and parsed
   * @param def - the parent def, within which this fault has been found.
   * @param op - the parent operation, within which this fault has been found.
   */
  private static void parseFault ( Element el, Definition def, Operation op, Map globalMap )
  throws WSDLException
    {
    Fault fault = def.createFault();
    String name = XmlUtil.getAttribute( el, "name" );
    QName messageName = XmlUtil.expandQName ( el, XmlUtil.checkAttribute( el, "message" ) );

    fault.setName(name);

    if (messageName != null)
    {
      Message message = (Message)getFromHashmap(globalMap, "message", messageName);
      if (message == null)
      {
        message = def.createMessage();
        message.setQName(messageName);
        // Same placeholder rule as for input messages, sharing the one "message" map.
        putToHashmap(globalMap, "message", messageName, message);
      }
      fault.setMessage(message);
    }

    Element inEl = XmlUtil.getFirstChildElement(el);

    while ( inEl != null )
    {
      if (XmlUtil.testElementName(inEl, XmlUtil.DOCUMENTATION_QNAME))
        {
        fault.setDocumentationElement(inEl);
        }
      else
        {
        throw new WSDLException ( "INVALID_WSDL",
                       "Unexpected element '" + inEl.getNamespaceURI()
                       + ":" + inEl.getNodeName()
                       + "' in <fault> node" );
        }
      inEl = XmlUtil.getNextElementSibling(inEl);
    }
    op.addFault(fault);
  }

  /**
   * Parses binding nodes.
   * @param el - the element from which the <binding> elements are found and parsed
   * @param def - the parent def, within which this binding has been found.
   */
  private static void parseBinding( Element el, Definition def, Map globalMap)
    throws WSDLException
  {
    Element ops;
    Binding bnd = null;
    PortType portType = null;
    // Binding name may not be omitted
    String name = XmlUtil.checkAttribute( el, "name" );
    // NOTE: Binding/@name is NCName (not QName)

    QName portTypeName = XmlUtil.expandQName ( el, XmlUtil.checkAttribute( el, "type" ) );

    if (name != null )
    {
      QName bindingName = new QName(def.getTargetNamespace(), name);

      // A hit is either a placeholder made by a <port> binding attribute or a binding already
      // defined somewhere. Reusing the placeholder keeps that port pointing at the object filled
      // in here.
      bnd = (Binding)getFromHashmap(globalMap, "binding", bindingName);
      if (bnd != null)
      {
        if (bnd.isUndefined() == false)
          throw new WSDLException ( "INVALID_WSDL", "Binding '" + bnd.getQName() + "' is duplicated.");
        else
          removeFromHashmap(globalMap, "binding", bindingName);
      }
      else
      {
        bnd = def.createBinding();
        bnd.setQName(bindingName);
      }
    }
    else
    {
      bnd = def.createBinding();
    }
    bnd.setUndefined(false);

    // A binding without a type attribute gets no port type. Its operations are then never linked
    // to an Operation (see the portType != null check in parseBindingOperation).
    if ( portTypeName != null )
    {
      portType = (PortType)getFromHashmap(globalMap, "portType", portTypeName);

      if (portType == null)
      {
        portType = def.createPortType();
        portType.setQName(portTypeName);
        // Placeholder for a port type not yet defined. The later <portType> removes it and fills
        // this same object.
        putToHashmap(globalMap, "portType", portTypeName, portType);
      }

      bnd.setPortType ( portType );
    }

    // Operations already bound, grouped by port type name
    Map usedOperations = new HashMap();

    for ( ops = XmlUtil.getFirstChildElement ( el ); ops != null;  ops = XmlUtil.getNextElementSibling ( ops ) )
    {
      if ( XmlUtil.testElementName ( ops, XmlUtil.DOCUMENTATION_QNAME ) )
      {
        bnd.setDocumentationElement(ops);
      }
      else if ( XmlUtil.testElementName ( ops, XmlUtil.OPERATION_QNAME ) )
      {
        parseBindingOperation ( ops, def, portType, bnd, usedOperations );
      }
      else
      {
        // Any non-operation child, such as a protocol binding element, becomes an extensibility
        // element of the binding.
        bnd.addExtensibilityElement( parseExtensibilityElement (
          (bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass),
          def, ops ) );
      }
    }

    def.addBinding( bnd );
  }

  /**
   * Parses a binding's operation nodes.
   * @param el - the element from which the <operation> elements are found and parsed
   * @param def - the parent def, within which this operation has been found.
   * @param binding - the parent binding, within which this operation has been found.
   */
  private static void parseBindingOperation ( Element el, Definition def, PortType portType,
    Binding binding, Map usedOperations )
  throws WSDLException {

    Element binOpEl;
    BindingOperation bndOperation = def.createBindingOperation();

    String name = XmlUtil.checkAttribute ( el, "name" );
    bndOperation.setName(name);

    binOpEl = XmlUtil.getFirstChildElement ( el );
    while (binOpEl != null)
    {
      if ( XmlUtil.testElementName(binOpEl, XmlUtil.DOCUMENTATION_QNAME) )
      {
        bndOperation.setDocumentationElement(binOpEl);
      }
      else if ( XmlUtil.testElementName(binOpEl, XmlUtil.INPUT_QNAME) )
      {
        parseBindingInput ( binOpEl, def, bndOperation );
      }
      else if ( XmlUtil.testElementName(binOpEl, XmlUtil.OUTPUT_QNAME) )
      {
        parseBindingOutput ( binOpEl, def, bndOperation );
      }
      else if (XmlUtil.testElementName(binOpEl, XmlUtil.FAULT_QNAME) )
      {
        parseBindingFault ( binOpEl, def, bndOperation );
      }
      else
        bndOperation.addExtensibilityElement(
          parseExtensibilityElement (
            (bindingOperationClass == null
              ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
              : bindingOperationClass),
            def, binOpEl ) );

      binOpEl = XmlUtil.getNextElementSibling ( binOpEl );
    }

    // Add operations to port type if not declared
    if (portType != null)
    {
      BindingInput  bndInput  = bndOperation.getBindingInput();
      BindingOutput bndOutput = bndOperation.getBindingOutput();

      // Uses the same name and input/output matching as parseOperations. When the port type has no
      // such operation yet, a stub is added that carries only the names. A later <operation> in
      // the port type fills that stub. setUndefined is never called on the stub, so its state is
      // whatever createOperation produces.
      Operation op = ((PortTypeImpl)portType).getOperationAdvanced
        (
        name,
        ( bndInput  != null ) ? bndInput.getName()  : null,
        ( bndOutput != null ) ? bndOutput.getName() : null,
        ( bndInput  != null ),
        ( bndOutput != null )
        );

      if (op == null)
      {
        op = def.createOperation();
        op.setName(name);

        if ( bndInput != null )
        {
          Input opInput = def.createInput();
          opInput.setName(bndInput.getName());

          op.setInput(opInput);
        }

        if ( bndOutput != null )
        {
          Output opOutput = def.createOutput();
          opOutput.setName(bndOutput.getName());

          op.setOutput(opOutput);
        }

        portType.addOperation(op);
      }

      // An operation may be bound only once per port type
      Map usedPortType = (Map) usedOperations.get(portType.getQName());
      if (usedPortType == null)
      {
        usedPortType = new HashMap();
        usedOperations.put(portType.getQName(), usedPortType);
      }

      // Keyed by the Operation object, so two binding operations are ambiguous when they resolve
      // to the same port type operation, even if their own names differ.
      Operation usedOperation = (Operation) usedPortType.get(op);
      if (usedOperation != null)
      {
        throw new WSDLException("INVALID_WSDL", "Ambiguous operation reference: '"
                                + op.getName()
                                + "' in Binding: '"
                                + binding.getQName()
                                + "'");
      }
      usedPortType.put(op, op);

      // Linked only when the binding names a port type. Otherwise the BindingOperation keeps no
      // Operation.
      bndOperation.setOperation(op);
    }

    binding.addBindingOperation(bndOperation);
  }

  /**
   * Parses a binding input node.
   * @param el - the element from which the <input> elements are found and parsed
   * @param def - the parent def, within which this input has been found.
   * @param bndOperation - the parent binding operation, within which this input has been found.
   */
  private static void parseBindingInput ( Element el, Definition def, BindingOperation bndOperation )
  throws WSDLException {
    Element inEl;
    BindingInput bndInput = def.createBindingInput();
    String name = XmlUtil.getAttribute( el, "name" );
    bndInput.setName (name);
    inEl = XmlUtil.getFirstChildElement ( el );
    while (inEl != null) {
      if ( XmlUtil.testElementName ( inEl, XmlUtil.DOCUMENTATION_QNAME ) ) {
        bndInput.setDocumentationElement ( inEl );
        }
      else
        {
          bndInput.addExtensibilityElement( parseExtensibilityElement (
            (bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass),
            def, inEl ) );
        }
      inEl = XmlUtil.getNextElementSibling( inEl );
    }
    bndOperation.setBindingInput(bndInput);
  }

  /**
   * Parses a binding output node.
   * @param el - the element from which the <output> elements are found and parsed
   * @param def - the parent def, within which this output has been found.
   * @param bndOperation - the parent binding operation, within which this output has been found.
   */
  private static void parseBindingOutput(Element el, Definition def, BindingOperation bndOperation)
    throws WSDLException
  {
    Element outEl;
    BindingOutput bndOutput = def.createBindingOutput();
    String name = XmlUtil.getAttribute(el, "name");
    bndOutput.setName(name);
    outEl = XmlUtil.getFirstChildElement ( el );

    while (outEl != null)
    {
      if ( XmlUtil.testElementName ( outEl, XmlUtil.DOCUMENTATION_QNAME ) )
      {
        bndOutput.setDocumentationElement(outEl);
      }
      else
      {
        bndOutput.addExtensibilityElement(parseExtensibilityElement ((bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput")) : bindingOutputClass), def, outEl));
      }
      outEl = XmlUtil.getNextElementSibling(outEl);
    }

    bndOperation.setBindingOutput(bndOutput);
  }

  /**
   * Parses a binding fault node.
   * @param el - the element from which the <fault> elements are found and parsed
   * @param def - the parent def, within which this fault has been found.
   * @param bndOperation - the parent binding operation, within which this fault has been found.
   */
  private static void parseBindingFault(Element el, Definition def, BindingOperation bndOperation)
    throws WSDLException
  {
    Element fltEl;
    BindingFault bndFault = def.createBindingFault();
    bndFault.setName(XmlUtil.getAttribute(el, "name"));
    fltEl = XmlUtil.getFirstChildElement ( el );

    while (fltEl != null) {
      if ( XmlUtil.testElementName ( fltEl, XmlUtil.DOCUMENTATION_QNAME ) )
      {
        bndFault.setDocumentationElement(fltEl);
      }
      else
      {
        bndFault.addExtensibilityElement(parseExtensibilityElement ((bindingFaultClass == null ? (bindingFaultClass = classForName("javax.wsdl.BindingFault")) : bindingFaultClass), def, fltEl));
      }
      fltEl = XmlUtil.getNextElementSibling(fltEl);
    }

    bndOperation.addBindingFault ( bndFault );
  }

  /**
   * Parse the service nodes.
   * @param el - the element from which the service elements are found and parsed
   * @param def - the parent definition, within which the service has been found.
   */
  private static void parseService( Element el, Definition def, Map globalMap )
    throws WSDLException
  {
    Element ports;
    Service srv = def.createService();
    // The service name is qualified with the target namespace. Services are not tracked in the
    // global map.
    srv.setQName(new QName(def.getTargetNamespace(), XmlUtil.checkAttribute(el, "name")));
    for (ports = XmlUtil.getFirstChildElement(el); ports != null; ports = XmlUtil.getNextElementSibling(ports))
    {
      if (XmlUtil.testElementName(ports, XmlUtil.DOCUMENTATION_QNAME))
      {
        srv.setDocumentationElement(ports);
      }
      else if (XmlUtil.testElementName(ports, XmlUtil.PORT_QNAME))
      {
        parsePort ( ports, def, srv, globalMap );
      }
      else
      {
        srv.addExtensibilityElement( parseExtensibilityElement (
          (serviceClass == null ? (serviceClass = classForName("javax.wsdl.Service")) : serviceClass),
          def, ports ) );
      } // if
    } // for ports
    def.addService( srv );
  }

  /**
   * Parses a service's port node.
   * @param el - the element from which the <port> elements are found and parsed
   * @param def - the parent def, within which this port has been found.
   * @param srv - the parent service, within which this port has been found.
   */
  private static void parsePort ( Element el, Definition def, Service srv, Map globalMap )
    throws WSDLException
  {
    Element portEl;
    Port port = def.createPort();

    port.setName(XmlUtil.checkAttribute ( el, "name" ));
    QName portBindingName = XmlUtil.expandQName ( el, XmlUtil.checkAttribute ( el, "binding" ) );

    if (portBindingName != null)
    {
      Binding binding = (Binding)getFromHashmap(globalMap, "binding", portBindingName);

      if (binding == null)
      {
        binding = def.createBinding();
        binding.setQName(portBindingName);
        // Placeholder for a binding not yet defined. parseBinding later removes it and fills this
        // same object.
        putToHashmap(globalMap, "binding", portBindingName, binding);
      }
      port.setBinding( binding );
    }

    for (portEl = XmlUtil.getFirstChildElement(el);
         portEl != null;
         portEl = XmlUtil.getNextElementSibling(portEl))
    {
      if (XmlUtil.testElementName(portEl, XmlUtil.DOCUMENTATION_QNAME))
      {
        port.setDocumentationElement(portEl);
      }
      else
      {
        port.addExtensibilityElement(parseExtensibilityElement((portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass), def, portEl ));
      }
    }

    srv.addPort(port);
  }

  /**
   * Unmarshalls an extensibility element using the deserializer registered for its QName.
   * @param parentType The parent type of the extensibility element
   * @param def The Definition instance used to read WSDL
   * @param el The extensibility element
   * @return An ExtensibilityElement created by the registered deserializer.
   */
  private static ExtensibilityElement parseExtensibilityElement ( Class parentType, Definition def, Element el )
   throws WSDLException
  {
    // The deserializer is chosen by both the parent's Class and the element's QName. The same tag
    // may therefore unmarshal differently under a port than under a binding.
    QName extQN = ElementHelper.getTagName ( el );

    ExtensionRegistry extReg = def.getExtensionRegistry();

    // The registry comes from the Definition, not from the reader. It is present only if the
    // reader had one when the Definition was created.
    if (extReg == null)
    {
      throw new WSDLException ( "CONFIGURATION_ERROR", "Definition has no ExtensionRegistry set." );
    }

    ExtensionDeserializer extDes = extReg.queryDeserializer ( parentType, extQN );
    ExtensibilityElement extEl = extDes.unmarshall (parentType, extQN, el, def, extReg );
    return extEl;
  }

  private static void checkWSDLSyntax( Map globalMap )
   throws WSDLException
  {
    //All messages, portTypes and bindings should be defined
    Map messages = (Map)globalMap.get("message");
    Map portTypes = (Map)globalMap.get("portType");
    Map bindings = (Map)globalMap.get("binding");

    if(!messages.isEmpty())
      {
        Message message = (Message) (messages.values().iterator().next());

        throw new WSDLException ( "INVALID_WSDL",
                                  "Referenced message not found: '"
                                  + message.getQName()
                                  + "'" );

      }

    if (!portTypes.isEmpty())
      {
        PortType portType = (PortType) portTypes.values().iterator().next();

        throw new WSDLException( "INVALID_WSDL",
                                 "Referenced portType not found: '"
                                 + portType.getQName()
                                 + "'" );
      }

    if (!bindings.isEmpty())
      {
        Binding binding = (Binding) bindings.values().iterator().next();

        throw new WSDLException( "INVALID_WSDL",
                                 "Referenced binding not found: '"
                                 + binding.getQName()
                                 + "'" );
      }

    Map definitions = (Map)globalMap.get("definitions");
    //All operations should be defined
    Iterator defIter = definitions.values().iterator();

    while (defIter.hasNext())
      {
        Definition def = (Definition)defIter.next();

        Iterator pTypeIter = def.getPortTypes().values().iterator();

        while (pTypeIter.hasNext())
          {
            PortType portType = (PortType)pTypeIter.next();

            /* input and output names, explicit or defaulted,
               must be unique within a port type */
            Map inputMap   = new HashMap();
            Map outputMap  = new HashMap();

            Iterator opIter = portType.getOperations().iterator();

            while (opIter.hasNext())
              {
                Operation operation = (Operation) opIter.next();

                if ( operation.isUndefined() )
                  throw new WSDLException
                    ( "INVALID_WSDL",
                      "Referenced operation not found: '" + operation.getName()
                      + "' in PortType: '" + portType.getQName() + "'" );

                String inputName;
                String outputName;
                OperationType operationType = operation.getStyle();
                Input input   = operation.getInput();
                Output output = operation.getOutput();

                if (input != null)
                  {
                    inputName = input.getName();

                    if (inputName== null || inputName.length() == 0)
                      if (operationType.equals(OperationType.REQUEST_RESPONSE))
                        {
                          inputName = operation.getName() + "Request";
                        }
                      else
                        if (operationType.equals(OperationType.SOLICIT_RESPONSE))
                          inputName = operation.getName() + "Response";
                        else
                          inputName = operation.getName();

                    if (inputMap.put(inputName, input) != null)
                      throw new WSDLException ( "INVALID_WSDL",
                        "Duplicated input: '" + inputName
                        + "' in operation: '" + operation.getName()
                        + "' in portType: '" + portType.getQName() + "'" );
                  }

                if (output != null)
                  {
                    outputName = output.getName();

                    if (outputName== null || outputName.length() == 0)
                      if (operationType.equals(OperationType.REQUEST_RESPONSE))
                        {
                          outputName = operation.getName() + "Response";
                        }
                      else
                        if (operationType.equals(OperationType.SOLICIT_RESPONSE))
                          outputName = operation.getName() + "Solicit";
                        else
                          outputName = operation.getName();

                    if (outputMap.put(outputName, output) != null)
                      throw new WSDLException ( "INVALID_WSDL",
                        "Duplicated output: '" + outputName
                        + "' in operation: '" + operation.getName()
                        + "' in portType: '" + portType.getQName() + "'" );
                  }
              }
          }
      }
  }

  /**
   * Pending placeholders are searched first, then each Definition read so far is asked for a
   * locally defined item of this kind. Every Definition must therefore be a DefinitionImpl. When
   * several documents define the same QName, the one returned depends on HashMap iteration order.
   * Returns null for a kind that has no map.
   */
  private static Object getFromHashmap(Map globalMap, String gettingType, QName name)
  {
    Map typeMap = (Map)globalMap.get(gettingType);

    if (typeMap == null)
      return null;

    Object toRet = typeMap.get(name);

    if (toRet == null)
      {
        Iterator defIter = ((Map)(globalMap.get("definitions"))).values().iterator();

        while (defIter.hasNext())
          {
            DefinitionImpl defImpl = (DefinitionImpl)defIter.next();

            toRet = defImpl.getLocalDefinition(gettingType, name);

            if (toRet != null)
              break;
          }
      }
    return toRet;
  }

  private static Object putToHashmap(Map globalMap, String puttingType, QName name, Object obj)
  {
    Map typeMap = (Map)globalMap.get(puttingType);

    if (typeMap == null)
      return null;

    // Returns the previous value for the key. A kind not in globalMap is ignored and null
    // returned.
    return typeMap.put(name, obj);
  }

  private static Object removeFromHashmap(Map globalMap, String removingType, QName name)
  {
    Map typeMap = (Map)globalMap.get(removingType);

    if (typeMap == null)
      return null;

    // Removing a placeholder marks the reference as resolved for the later syntax check.
    return typeMap.remove(name);
  }
  /*******************************************************************************************************************
  * Returns the name of this implementation class.
  * @return a String with details on this implementation.
  *******************************************************************************************************************/
  public String toString()
    {
    return getClass().getName();
    }

    /**
     * Filled lazily by classForName on first use. Null means the class has not been looked up yet.
     */
    static Class definitionClass;
    static Class typesClass;
    static Class bindingClass;
    static Class bindingOperationClass;
    static Class bindingInputClass;
    static Class bindingOutputClass;
    static Class bindingFaultClass;
    static Class serviceClass;
    static Class portClass;

  /**
   * Resolves the parent-type Class used to select a deserializer. ClassNotFoundException becomes
   * NoClassDefFoundError, so the parsing methods need not declare it.
   */
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  }  // class WSDLReaderImpl
