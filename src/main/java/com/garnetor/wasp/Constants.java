package com.garnetor.wasp;

import com.garnetor.Namespaces;

import javax.xml.namespace.QName;

/**
 * Names and values shared by the runtime and the tools.
 */
public class Constants
{
  public static final String UTF_8 = "UTF-8";

  public static final QName XSI_TYPE_QNAME = new QName(Namespaces.XSI2001_NS, "type");

  public static final QName XSI_NIL_QNAME = new QName(Namespaces.XSI2001_NS, "nil");

  /** The schema type of a reference to a remote instance, SOAP-encoded. */
  public static final QName IREF_TYPE_QNAME = new QName(Namespaces.XSD_REMOTE_REFS_NS, "instanceReference");

  /** The schema type of a reference to a remote instance, literal. */
  public static final QName IREF_LITERAL_TYPE_QNAME = new QName(Namespaces.XSD_REMOTE_REFS_NS + "/literal", "instanceReference");

  /** The schema type of a reference to an instance found by JNDI name. */
  public static final QName JNDIINSTANCE_TYPE_QNAME = new QName(Namespaces.XSD_REMOTE_REFS_NS, "jndiInstance");

  /** The file extension (without its dot) of the schema mapping written beside an interface. */
  public static final String MAPPING_FILE_SUFFIX = "mapping";
}
