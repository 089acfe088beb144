/*
 * Describes a configuration entry that reports property changes to java.beans listeners, where
 * vetoable listeners may reject a change, and exposes its identity, parent entry and an
 * interface-narrowed view.
 */
package org.garnetor.config;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

public interface Configurable {
	
	void addPropertyChangeListener(PropertyChangeListener changeListener);

	void removePropertyChangeListener(PropertyChangeListener changeListener);

	void addVetoableChangeListener(VetoableChangeListener changeListener);

	void removeVetoableChangeListener(VetoableChangeListener changeListener);
	
	String getId();
	
	String getType();

	String getName();

	Object narrow(Class interfaceClass);

	Configurable getParent();
	
	String getReferenceLocation();
}
