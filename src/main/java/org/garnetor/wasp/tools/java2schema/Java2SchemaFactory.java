/*
 * Factory contract that produces Java2Schema compilers; its constant equals this interface's fully
 * qualified name.
 */
package org.garnetor.wasp.tools.java2schema;

public interface Java2SchemaFactory {
    public static final String CONTEXT_JAVA2SCHEMA_FACTORY =
        "org.garnetor.wasp.tools.java2schema.Java2SchemaFactory";

    public Java2Schema newJava2Schema();
}
