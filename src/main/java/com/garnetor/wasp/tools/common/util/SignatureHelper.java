package com.garnetor.wasp.tools.common.util;

/**
 * Primitive type names and their JVM signature letters.
 */
public class SignatureHelper {

    private static final Class[] PRIMITIVES = {
        Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE,
        Long.TYPE, Float.TYPE, Double.TYPE, Void.TYPE
    };

    private static final String SIGNATURES = "ZBCSIJFDV";

    /**
     * Returns the class of a primitive type name ("int" gives int.class), or null for any other name.
     */
    public static Class getPrimitiveClass(String typeName) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i].getName().equals(typeName))
                return PRIMITIVES[i];
        }
        return null;
    }

    /**
     * Returns the signature of a non-array type name as Class.getName writes array components:
     * "int" gives "I", "a.b.C" gives "La.b.C;".
     */
    public static String getSimpleTypeSignature(String typeName) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i].getName().equals(typeName))
                return String.valueOf(SIGNATURES.charAt(i));
        }
        return "L" + typeName + ";";
    }
}
