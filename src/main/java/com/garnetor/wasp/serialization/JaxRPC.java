package com.garnetor.wasp.serialization;

import java.util.HashMap;
import java.util.Map;

/**
 * JAX-RPC mapping rules.
 */
public class JaxRPC {

    private static final Map holders = new HashMap();

    static {
        String[] pairs = {
            "boolean", "BooleanHolder", "java.lang.Boolean", "BooleanWrapperHolder",
            "byte", "ByteHolder", "java.lang.Byte", "ByteWrapperHolder",
            "short", "ShortHolder", "java.lang.Short", "ShortWrapperHolder",
            "int", "IntHolder", "java.lang.Integer", "IntegerWrapperHolder",
            "long", "LongHolder", "java.lang.Long", "LongWrapperHolder",
            "float", "FloatHolder", "java.lang.Float", "FloatWrapperHolder",
            "double", "DoubleHolder", "java.lang.Double", "DoubleWrapperHolder",
            "byte[]", "ByteArrayHolder", "java.lang.String", "StringHolder",
            "java.math.BigDecimal", "BigDecimalHolder", "java.math.BigInteger", "BigIntegerHolder",
            "java.util.Calendar", "CalendarHolder", "javax.xml.namespace.QName", "QNameHolder",
            "java.lang.Object", "ObjectHolder"
        };
        for (int i = 0; i < pairs.length; i += 2) {
            holders.put(pairs[i], "javax.xml.rpc.holders." + pairs[i + 1]);
        }
    }

    /**
     * @param javaType Java type name, such as int or java.lang.String
     * @return the name of the standard javax.xml.rpc.holders class for the type, or null if
     *         JAX-RPC defines none
     */
    public static String getJAXRPCHolderType(String javaType) {
        return (String) holders.get(javaType);
    }
}
