/*
 * Declares no members of its own; it only joins the named, implementable, configurable, ordered
 * and documentable part contracts.
 */
package org.ixretia.wasp.dd;

public interface ServiceMediator extends
		NamedPart,
		ImplementablePart,
		ConfigurablePart,
		OrderedPart,
		DocumentablePart {
}
