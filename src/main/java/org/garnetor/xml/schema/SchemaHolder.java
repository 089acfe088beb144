package org.garnetor.xml.schema;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * Something that holds parsed schema definitions.
 */
public interface SchemaHolder {
    public Type getSchemaType(QName name);

    public Member getSchemaElement(QName name);

    /**
     * @return the namespace URIs (Strings) of the definitions held
     */
    public Collection getNamespaces();

    public SchemaParser getParser();
}
