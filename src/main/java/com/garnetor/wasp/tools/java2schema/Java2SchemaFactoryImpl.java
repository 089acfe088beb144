/*
 * Factory giving a freshly built Java2SchemaImpl on every call, so no instance is handed out
 * twice.
 */
package com.garnetor.wasp.tools.java2schema;

import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.garnetor.wasp.tools.java2schema.Java2SchemaFactory;

public class Java2SchemaFactoryImpl implements Java2SchemaFactory {

    /**
     * Each call builds a new Java2SchemaImpl.
     */
    public Java2Schema newJava2Schema() {
        return new Java2SchemaImpl();
    }
}
