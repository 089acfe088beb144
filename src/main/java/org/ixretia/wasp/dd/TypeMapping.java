package org.ixretia.wasp.dd;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Maps schema types to types of a language.
 */
public interface TypeMapping extends
		NamedPart,
		OrderedPart,
		DocumentablePart {

	/**
	 * One schema type and what it maps to.
	 */
	public interface TypeMap {

		public QName getSchemaType();

		public String getMapsTo();
	}

	public String getLanguage();

	public void setLanguage(String language);

	/**
	 * Gets the list of TypeMaps.
	 */
	public List getMaps();

	public void addMap(QName schemaType, String mapsTo);
}
