package org.garnetor.wasp.tools.wsdlc.backend;

/**
 * An interface for configuration of WSDL Compiler Backends.
 * A backend configuration is most frequently created during runtime, e.g. during configuration for interpreting it in the Backend,
 * upon parsing of context for what backends are being set in the compiler
 */
public interface BackendConfig {

  /**
   * Get expected class name (classloaderable name for the WSDLCompilerBackend with default constructor).
   * Name and handlers are not type-checked, so the name can be missspelled - in this case
   * handlers by name will never be found.
   */
  public String getName();


  /**
   * Get names of backend providers that can serve as handlers for this options,
   * for example types or wsdl. Names options can be put to two groups - options for service/port/types and
   * so on, methods represent more options, nested definition represents wsdl-compilation-related options.

   * Backend are dynamically placed to compiler structure, their naming is just
   * logical. If Backend with this name is not found in Compiler, it's name is ignored.


   */
  public String[] getHandlers();

}
