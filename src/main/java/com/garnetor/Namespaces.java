package com.garnetor;

import java.util.HashMap;

/**
   Definition of standard XML namespaces and their prefixes.
 */

public class Namespaces {

   // SOAP
   
   /** SOAP envelope namespace.*/
   public static final String SOAPENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
   
   /** SOAP encoding namespace.*/
   public static final String SOAPENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";

   /** SOAP v1.2 envelope namespace.*/
   public static final String SOAP12_ENV_NS = "http://www.w3.org/2002/06/soap-envelope";
   
   /** SOAP v1.2 encoding namespace.*/
   public static final String SOAP12_ENC_NS = "http://www.w3.org/2002/06/soap-encoding";
    
   /** SOAP v1.2 RPC namespace.*/
   public static final String SOAP12_RPC_NS = "http://www.w3.org/2002/06/soap-rpc";

   /** SOAP v1.2 Upgrade header namespace.*/
   public static final String SOAP12_UPGRADE_HEADER_NS = "http://www.w3.org/2002/06/soap-upgrade";
   
   /** SOAP v1.2 Faults namespace.*/
   public static final String SOAP12_FAULTS_NS = "http://www.w3.org/2002/06/soap-faults";

   // XML Schema
   
   /** XSI 1999 namespace.*/
   public static final String XSI1999_NS = "http://www.w3.org/1999/XMLSchema-instance";
   /** XSI 2000 namespace.*/
   public static final String XSI2000_NS = "http://www.w3.org/2000/10/XMLSchema-instance";
   /** XSI 2001 namespace.*/
   public static final String XSI2001_NS = "http://www.w3.org/2001/XMLSchema-instance";
   /** XSD 1999 namespace.*/
   public static final String XSD1999_NS = "http://www.w3.org/1999/XMLSchema";
   /** XSD 2000 namespace.*/
   public static final String XSD2000_NS = "http://www.w3.org/2000/10/XMLSchema";
   /** XSD 2001 namespace.*/
   public static final String XSD2001_NS = "http://www.w3.org/2001/XMLSchema";
   
   // WSDL
   
   /** WSDL namespace.*/
   public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
   /** WSDL SOAP binding namespace.*/
   public static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
   /** WSDL SOAP 1.2 binding namespace.*/
   public static final String SOAP12_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";
   /** HTTP WSDL namespace.*/
   public static final String HTTP_NS = "http://schemas.xmlsoap.org/wsdl/http/";
   /** WSDL MIME binding namespace. */
   public static final String MIME_NS = "http://schemas.xmlsoap.org/wsdl/mime/";
   /** WASP Java mapping namespace. */
   public static final String JAVA_NS = "http://ixretia.com/mapping/";
   
   /**
    * Namespace bound to the reserved "xml" prefix; it is mapped to "xml" below.
    */
   public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
   
   /** SOAP HTTP Transport URI */
   public static final String SOAP_HTTP_TRANSPORT_NS = "http://schemas.xmlsoap.org/soap/http";
   
   /** Our extensions to WSDL namespace. */
   public static final String SCHEMATYPES_NS = "http://ixretia.com/wsdl/SchemaTypes/";
   
   /** SchemaTypes for literal bindings. */
   public static final String SCHEMATYPES_LITERAL_NS = "http://ixretia.com/xsd/SchemaTypes/";
   
   /** Java-to-WSDL namespace. */
   public static final String JAVA2WSDL_NS = "http://ixretia.com/wsdl/";
   
   /** Generated objects / packages encoded objects */
   public static final String GEN_OBJ_NS = "http://garnetor.com/package/";
   
   /** WASP's own XML schema definitions group.*/
   public static final String XSD_REMOTE_REFS_NS = "http://garnetor.com/interface";

   /** WASP's own XML schema definitions group.*/
   public static final String XSD_CONTAINERS_NS = "http://garnetor.com/containers";

   /** WASP's own XML schema definitions group.*/
   public static final String XSD_SECURITY_NS = "http://garnetor.com/security";

   /** Apache's own XML schema definitions group.*/
   public static final String XSD_APACHE_CONTAINERS_NS = "http://xml.apache.org/xml-soap";

   /** Ixretia's own XML schema definitions group.*/
   public static final String XSD_MSNET_ENCODED_CONTAINERS_NS = "http://ixretia.com/containers/encoded/ms.net";

   /** Ixretia's own XML schema definitions group.*/
   public static final String XSD_MSNET_LITERAL_CONTAINERS_NS = "http://ixretia.com/containers/literal/ms.net";

   /**
    * Maps namespace URI to its preferred prefix. Each prefix occurs once, so a prefix names
    * exactly one URI here; keep new prefixes distinct. It is public and mutable, so a put affects
    * every reader.
    */
   public final static HashMap wellKnownNS = new HashMap(31);

   static {
      // Capacity 31 rounds to 32 buckets and holds 24 entries before resizing; 20 are added here.
      wellKnownNS.put(WSDL_NS, "wsdl");
      wellKnownNS.put(SOAP_NS, "soap");
      wellKnownNS.put(SOAP12_NS, "soap12");
      wellKnownNS.put(HTTP_NS, "http");
      wellKnownNS.put(MIME_NS, "mime");
      wellKnownNS.put(JAVA_NS, "map");

      // Only the 2001 schema gets the plain xsi/xsd prefixes. The older drafts get suffixed
      // prefixes so that all versions can be declared in one document.
      wellKnownNS.put(XSI2001_NS, "xsi");
      wellKnownNS.put(XSD2001_NS, "xsd");
      wellKnownNS.put(SOAPENV_NS, "SOAP-ENV");
      wellKnownNS.put(SOAPENC_NS, "SOAP-ENC");

      // SOAP 1.2 uses its own prefixes so that both SOAP versions can coexist without clashing on
      // SOAP-ENV/SOAP-ENC.
      wellKnownNS.put(SOAP12_ENV_NS, "SOAP12-ENV");
      wellKnownNS.put(SOAP12_ENC_NS, "SOAP12-ENC");
      wellKnownNS.put(SOAP12_RPC_NS, "SOAP12-RPC");

      wellKnownNS.put(XSI1999_NS, "xsi99");
      wellKnownNS.put(XSI2000_NS, "xsi00");
      wellKnownNS.put(XSD1999_NS, "xsd99");
      wellKnownNS.put(XSD2000_NS, "xsd00");
      
      wellKnownNS.put(SOAP_HTTP_TRANSPORT_NS, "SOAP-HTTP");
      
      // Only the WSDL schema types namespace gets "xst"; the literal variant and the other
      // constants have no entry and get no predefined prefix.
      wellKnownNS.put(SCHEMATYPES_NS, "xst");
      
      wellKnownNS.put(XML_NS, "xml");

   }

}
