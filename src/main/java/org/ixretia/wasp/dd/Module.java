/*
 * Declares no members of its own; it only joins the named, implementable and configurable part
 * contracts.
 */
package org.ixretia.wasp.dd;

public interface Module extends NamedPart, ImplementablePart, ConfigurablePart  {
}
