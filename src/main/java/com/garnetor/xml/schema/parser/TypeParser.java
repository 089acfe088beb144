package com.garnetor.xml.schema.parser;

import java.io.IOException;
import java.util.Set;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * Writes a Type as <simpleType> or <complexType>, as its kind tells, or a particle of a content
 * model as its compositor or <any>.
 */
public class TypeParser {

    /**
     * Kinds of the simple family (bit 0x10) go to SimpleTypeParser. A Type with no name, no owner
     * and no reference is a particle (a nested sequence, choice, all or any) and is written as
     * such; the others go to ComplexTypeParser.
     */
    public static void write(TokenWriter writer, Type type, Set importedNamespaces) throws IOException, SchemaException {
        if ((type.getKind() & 0x10) != 0) {
            SimpleTypeParser.write(writer, type, importedNamespaces);
            return;
        }
        String particle = null;
        if (type.getName() == null && type.getParent() == null && type.getReferencedConstruct() == null) {
            switch (type.getKind()) {
                case Type.SEQUENCE:
                    particle = "sequence";
                    break;
                case Type.ALL:
                    particle = "all";
                    break;
                case Type.CHOICE:
                    particle = "choice";
                    break;
                case Type.ANY:
                    particle = "any";
                    break;
            }
        }
        if (particle == null) {
            ComplexTypeParser.write(writer, type, importedNamespaces);
            return;
        }
        writer.enter("http://www.w3.org/2001/XMLSchema", particle);
        Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
        SchemaConstruct[] subconstructs = type.getSubconstructs();
        if (subconstructs != null) {
            for (int i = 0; i < subconstructs.length; i++) {
                Helper.writeConstruct(writer, subconstructs[i], importedNamespaces);
            }
        }
        writer.leave();
    }
}
