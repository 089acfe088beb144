package org.ixretia.wasp.dd;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The configuration of a part: configs holding XML elements.
 */
public interface Configuration extends DocumentablePart {

	/**
	 * One config: its elements and when they override the server's.
	 */
	public interface Config {

		/**
		 * 1 for always, 2 for never.
		 */
		public int getOverride();

		/**
		 * Gets the list of DOM Elements.
		 */
		public List getElements();

		public void addElement(Element element);
	}

	/**
	 * Gets the list of Configs.
	 */
	public List getConfigs();

	/**
	 * Adds a new empty config and returns it.
	 */
	public Config addConfig();
}
