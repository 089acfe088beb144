package org.garnetor.wasp.tools.common;

/**
 * Interface to be used for serialization configuration of various mapping tools (java2[wsdl|schema|name] etc)
 *
 */
public interface Java2TypeConfig {

  /**
   * Any classes in any arrays (these should be class names, not prefixes)
   * will be considered as unuseful and internal, no SOAP/XML schema mapping
   * will be even generated for them. These two arrays should not contain
   * package names, just full class names.
   **/
  public String[] getExcludedClasses();

  /**
   * InclludedClasses array will be browsed for top-level super-class for
   * given class. If any in this array is found, inclusion will be taken for
   * given class. Array includes container class names as well.
   **/
  public String[] getIncludedClasses();

  /**
   * Methods that should be excluded (intercessors, observers),
   * if method names start with names from given package. If
   * method is overloaded, it's taken like only one method.
   **/
  public String[] getExcludedMethods();

  /**
   * Methods that should be included, if method names start with
   * names from given package. If method is overloaded, it's
   * taken like only one method.
   **/
  public String[] getIncludedMethods();

  /**
   * internal xml schema files, URLs are resolved as loader.getResource(xxx),
   * or entity resolver for XML schema could be generated.
   **/
  public XmlSchemaFile[] getInternalSchemas();

  /**
   * Interface for schemas mapping configuration, used by java2tools
   */
  public interface XmlSchemaFile {
    /**
     * Target namespace that this internal schema file defines; together with getFileName it lets
     * the mapper reuse an existing schema instead of generating one for that namespace.
     */
    public String getTargetNamespace();

    /**
     * Name of the schema file for the namespace above, resolved as a class-loader resource, not as
     * a file-system path.
     */
    public String getFileName();
  }
}
