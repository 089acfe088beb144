/*
 * Converts between XML Schema simple-type names and Java classes, and between lexical strings and
 * Java values. A static initializer fills two name-to-class tables and two sets. getPrimitiveClass
 * and getPrimitiveArrayClass read the tables, and getPrimitiveObject parses a string, or a
 * tokenizer's current token, into a value of the chosen class. writePrimitiveObject renders a
 * value back to a string, and getPrimitiveType maps a class back to a schema QName. All state is
 * static: the maps and sets are written only in the initializer, and the cached Class fields are
 * filled on first use through loadClass and then reused by every method.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.namespace.QName;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.xsdbuiltin.Date;
import org.garnetor.wasp.serialization.xsdbuiltin.DateTime;
import org.garnetor.wasp.serialization.xsdbuiltin.Duration;
import org.garnetor.wasp.serialization.xsdbuiltin.GDay;
import org.garnetor.wasp.serialization.xsdbuiltin.GMonth;
import org.garnetor.wasp.serialization.xsdbuiltin.GMonthDay;
import org.garnetor.wasp.serialization.xsdbuiltin.GYear;
import org.garnetor.wasp.serialization.xsdbuiltin.GYearMonth;
import org.garnetor.wasp.serialization.xsdbuiltin.HexBinary;
import org.garnetor.wasp.serialization.xsdbuiltin.NormalizedString;
import org.garnetor.wasp.serialization.xsdbuiltin.Time;
import org.garnetor.wasp.serialization.xsdbuiltin.Token;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * A class used as accessor to primitives and built-in
 * java objects.
 * It provides a convenient way to get primitive class
 * associated to a XML schema type, and the XML schema
 * associated to a Java primitive class.
 *
 */
public class PrimitiveTypeAccessor {
    /**
     * A mapping table of builtin XSD types to their Java Class object
     */
    static HashMap xsdSimpleTypeMap = new HashMap(47, 0.75F);

    /**
     * A mapping table of builtin XSD types to primitive Java Class object
     */
    static HashMap xsdSimpleTypePrimMap = new HashMap(47, 0.75F);

    /**
     * Primitive Java types set
     */
    static HashSet javaSimpleTypeSet = new HashSet(17, 0.75F);

    /**
     * Primitive Java literal types set
     */
    static HashSet javaLiteralTypeSet = new HashSet(17, 0.75F);

    /**
     * Built-in XML schema "string" simple type
     */
    static QName STRING_EXPANDED_NAME
        = new QName("http://www.w3.org/2001/XMLSchema", "string");

    /**
     * Built-in XML schema "boolean" simple type
     */
    static QName BOOLEAN_EXPANDED_NAME
        = new QName("http://www.w3.org/2001/XMLSchema", "boolean");

    /**
     * Built-in XML schema "string" simple type used for characters
     */
    static QName CHARACTER_EXPANDED_NAME
        = new QName("http://www.w3.org/2001/XMLSchema", "string");

    /**
     * Built-in XML schema "byte" simple type
     */
    static QName BYTE_EXPANDED_NAME
        = new QName("http://www.w3.org/2001/XMLSchema", "byte");

    /**
     * Built-in XML schema "short" simple type
     */
    static QName SHORT_EXPANDED_NAME
        = new QName("http://www.w3.org/2001/XMLSchema", "short");

    /**
     * Built-in XML schema "long" simple type
     */
    static QName LONG_EXPANDED_NAME
        = new QName("http://www.w3.org/2001/XMLSchema", "long");

    /**
     * Built-in XML schema "int" simple type
     */
    static QName INTEGER_EXPANDED_NAME
        = new QName("http://www.w3.org/2001/XMLSchema", "int");

    /**
     * Built-in XML schema "float" simple type
     */
    static QName FLOAT_EXPANDED_NAME
        = new QName("http://www.w3.org/2001/XMLSchema", "float");

    /**
     * Built-in XML schema "double" simple type
     */
    static QName DOUBLE_EXPANDED_NAME
        = new QName("http://www.w3.org/2001/XMLSchema", "double");

    /**
     * Built-in XML schema "integer" simple type
     */
    static QName BIGINTEGER_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "integer");

    /**
     * Built-in XML schema "decimal" simple type
     */
    static QName BIGDECIMAL_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "decimal");

    /**
     * Built-in XML schema "date" simple type
     */
    static QName DATE_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "date");
    /**
     * Built-in XML schema "time" simple type
     */
    static QName TIME_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "time");
    /**
     * Built-in XML schema "dateTime" simple type
     */
    static QName DATETIME_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "dateTime");
    /**
     * Built-in XML schema "duration" simple type
     */
    static QName DURATION_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "duration");
    /**
     * Built-in XML schema "gMonth" simple type
     */
    static QName GMONTH_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "gMonth");
    /**
     * Built-in XML schema "gYear" simple type
     */
    static QName GYEAR_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "gYear");
    /**
     * Built-in XML schema "gYearMonth" simple type
     */
    static QName GYEARMONTH_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "gYearMonth");
    /**
     * Built-in XML schema "gDay" simple type
     */
    static QName GDAY_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "gDay");
    /**
     * Built-in XML schema "gMonthDay" simple type
     */
    static QName GMONTHDAY_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "gMonthDay");
    /**
     * Built-in XML schema "hexBinary" simple type
     */
    static QName HEXBINARY_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "hexBinary");
    /**
     * Built-in XML schema "normalizedString" simple type
     */
    static QName NORMALIZEDSTRING_EXPANDED_NAME =
        new QName(
            "http://www.w3.org/2001/XMLSchema",
            "normalizedString");
    /**
     * Built-in XML schema "token" simple type
     */
    static QName TOKEN_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "token");
    /**
     * Built-in XML schema "base64Binary" simple type
     */
    static QName BASE64BINARY_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "base64Binary");

    /**
     * Built-in XML schema "QName" simple type
     */
    static QName QNAME_EXPANDED_NAME =
        new QName("http://www.w3.org/2001/XMLSchema", "QName");

    /**
     * Cached class object
     */
    static Class stringClass;

    /**
     * Cached class object
     */
    static Class booleanClass;

    /**
     * Cached class object
     */
    static Class floatClass;

    /**
     * Cached class object
     */
    static Class doubleClass;

    /**
     * Cached class object
     */
    static Class bigDecimalClass;

    /**
     * Cached class object
     */
    static Class byteArrayClass;

    /**
     * Cached class object
     */
    static Class qNameClass;

    /**
     * Cached class object
     */
    static Class bigIntegerClass;

    /**
     * Cached class object
     */
    static Class longClass;

    /**
     * Cached class object
     */
    static Class integerClass;

    /**
     * Cached class object
     */
    static Class shortClass;

    /**
     * Cached class object
     */
    static Class byteClass;

    /**
     * Cached class object
     */
    static Class dateClass;

    /**
     * Cached class object
     */
    static Class timeClass;

    /**
     * Cached class object
     */
    static Class dateTimeClass;

    /**
     * Cached class object
     */
    static Class durationClass;

    /**
     * Cached class object
     */
    static Class gMonthClass;

    /**
     * Cached class object
     */
    static Class gYearClass;

    /**
     * Cached class object
     */
    static Class gYearMonthClass;

    /**
     * Cached class object
     */
    static Class gDayClass;

    /**
     * Cached class object
     */
    static Class gMonthDayClass;

    /**
     * Cached class object
     */
    static Class hexBinaryClass;

    /**
     * Cached class object
     */
    static Class normalizedStringClass;

    /**
     * Cached class object
     */
    static Class tokenClass;

    /**
     * Cached class object
     */
    static Class objectClass;

    /**
     * Cached class object
     */
    static Class characterClass;

    static {
        // Each entry uses the lazy-cache idiom repeated throughout the class: if the static Class
        // field is still null, loadClass resolves it by name and the assignment stores it;
        // otherwise the cached object is reused. The fields start null, so the first put for a
        // given field does the loading, and later puts here and the comparisons in the methods
        // below reuse that same object. This map holds wrapper types for the XSD numeric and
        // boolean names; xsdSimpleTypePrimMap below holds primitives for those keys instead.
        xsdSimpleTypeMap.put(
            "string",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "boolean",
            booleanClass == null
                ? (booleanClass = loadClass("java.lang.Boolean"))
                : booleanClass);
        // float and double map to their wrappers here; the second table stores float.class and
        // double.class under the same keys.
        xsdSimpleTypeMap.put(
            "float",
            floatClass == null
                ? (floatClass = loadClass("java.lang.Float"))
                : floatClass);
        xsdSimpleTypeMap.put(
            "double",
            doubleClass == null
                ? (doubleClass = loadClass("java.lang.Double"))
                : doubleClass);
        xsdSimpleTypeMap.put(
            "decimal",
            bigDecimalClass == null
                ? (bigDecimalClass = loadClass("java.math.BigDecimal"))
                : bigDecimalClass);
        // base64Binary and the older name binary both map to byte[]. "[B" is the JVM binary name
        // of byte[], which Class.forName accepts.
        xsdSimpleTypeMap.put(
            "base64Binary",
            byteArrayClass == null
                ? (byteArrayClass = loadClass("[B"))
                : byteArrayClass);
        xsdSimpleTypeMap.put(
            "binary",
            byteArrayClass == null
                ? (byteArrayClass = loadClass("[B"))
                : byteArrayClass);
        // uriReference and the name and identifier types (ID, IDREF, ENTITY, NOTATION, language,
        // Name, NCName and so on) have no Java type of their own and are held as plain String.
        // List types such as IDREFS and NMTOKENS are also kept as one unsplit String, because
        // getPrimitiveObject returns String input as-is.
        xsdSimpleTypeMap.put(
            "uriReference",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "ID",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "IDREF",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "ENTITY",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "NOTATION",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        // QName maps to javax.xml.namespace.QName. Only getPrimitiveObject(Class,
        // EncodingTokenizer) can build one, through the tokenizer; the string overload has no
        // QName branch.
        xsdSimpleTypeMap.put(
            "QName",
            qNameClass == null
                ? (qNameClass = loadClass("javax.xml.namespace.QName"))
                : qNameClass);
        xsdSimpleTypeMap.put(
            "language",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "IDREFS",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "ENTITIES",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "NMTOKEN",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "NMTOKENS",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "Name",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypeMap.put(
            "NCName",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        // integer and its unbounded or sign-restricted derivatives map to BigInteger, because
        // their value range does not fit any fixed-width Java type.
        xsdSimpleTypeMap.put(
            "integer",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        xsdSimpleTypeMap.put(
            "nonPositiveInteger",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        xsdSimpleTypeMap.put(
            "negativeInteger",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        // long, int, short and byte map to the Java wrapper of the same width; the second table
        // keeps the matching primitive classes for these keys.
        xsdSimpleTypeMap.put(
            "long",
            longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass);
        xsdSimpleTypeMap.put(
            "int",
            integerClass == null
                ? (integerClass = loadClass("java.lang.Integer"))
                : integerClass);
        xsdSimpleTypeMap.put(
            "short",
            shortClass == null
                ? (shortClass = loadClass("java.lang.Short"))
                : shortClass);
        xsdSimpleTypeMap.put(
            "byte",
            byteClass == null ? (byteClass = loadClass("java.lang.Byte")) : byteClass);
        xsdSimpleTypeMap.put(
            "nonNegativeInteger",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        // unsignedLong needs BigInteger, because its maximum of 18446744073709551615 is above
        // Long.MAX_VALUE, which is 9223372036854775807.
        xsdSimpleTypeMap.put(
            "unsignedLong",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        // Each smaller unsigned type maps to the next wider signed wrapper so its whole range
        // fits. unsignedInt goes up to 4294967295 and needs Long, unsignedShort goes up to 65535
        // and needs Integer, and unsignedByte goes up to 255 and needs Short.
        xsdSimpleTypeMap.put(
            "unsignedInt",
            longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass);
        xsdSimpleTypeMap.put(
            "unsignedShort",
            integerClass == null
                ? (integerClass = loadClass("java.lang.Integer"))
                : integerClass);
        xsdSimpleTypeMap.put(
            "unsignedByte",
            shortClass == null
                ? (shortClass = loadClass("java.lang.Short"))
                : shortClass);
        xsdSimpleTypeMap.put(
            "positiveInteger",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        // The date and time types, hexBinary, normalizedString and token map to the xsdbuiltin
        // classes. getPrimitiveObject builds these by passing the lexical string to their
        // constructor.
        xsdSimpleTypeMap.put(
            "date",
            dateClass == null
                ? (dateClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Date"))
                : dateClass);
        xsdSimpleTypeMap.put(
            "time",
            timeClass == null
                ? (timeClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Time"))
                : timeClass);
        xsdSimpleTypeMap.put(
            "dateTime",
            dateTimeClass == null
                ? (dateTimeClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.DateTime"))
                : dateTimeClass);
        xsdSimpleTypeMap.put(
            "duration",
            durationClass == null
                ? (durationClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Duration"))
                : durationClass);
        xsdSimpleTypeMap.put(
            "gMonth",
            gMonthClass == null
                ? (gMonthClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GMonth"))
                : gMonthClass);
        xsdSimpleTypeMap.put(
            "gYear",
            gYearClass == null
                ? (gYearClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GYear"))
                : gYearClass);
        xsdSimpleTypeMap.put(
            "gYearMonth",
            gYearMonthClass == null
                ? (gYearMonthClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GYearMonth"))
                : gYearMonthClass);
        xsdSimpleTypeMap.put(
            "gDay",
            gDayClass == null
                ? (gDayClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GDay"))
                : gDayClass);
        xsdSimpleTypeMap.put(
            "gMonthDay",
            gMonthDayClass == null
                ? (gMonthDayClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GMonthDay"))
                : gMonthDayClass);
        xsdSimpleTypeMap.put(
            "hexBinary",
            hexBinaryClass == null
                ? (hexBinaryClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.HexBinary"))
                : hexBinaryClass);
        xsdSimpleTypeMap.put(
            "normalizedString",
            normalizedStringClass == null
                ? (normalizedStringClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.NormalizedString"))
                : normalizedStringClass);
        xsdSimpleTypeMap.put(
            "token",
            tokenClass == null
                ? (tokenClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Token"))
                : tokenClass);
        // anyURI is held as a String, like uriReference above.
        xsdSimpleTypeMap.put(
            "anyURI",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);

        // This second table is read by getPrimitiveArrayClass. It has the same 46 keys as
        // xsdSimpleTypeMap and the same values except under 10 keys, where a primitive class
        // replaces the wrapper. Reference types such as String, BigInteger, BigDecimal and the
        // xsdbuiltin classes are shared with the first table through the same cached fields.
        xsdSimpleTypePrimMap.put(
            "string",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        // boolean, float and double become primitive classes here, so an array-element lookup
        // yields boolean, float or double rather than Boolean, Float or Double.
        xsdSimpleTypePrimMap.put("boolean", boolean.class);
        xsdSimpleTypePrimMap.put("float", float.class);
        xsdSimpleTypePrimMap.put("double", double.class);
        xsdSimpleTypePrimMap.put(
            "decimal",
            bigDecimalClass == null
                ? (bigDecimalClass = loadClass("java.math.BigDecimal"))
                : bigDecimalClass);
        xsdSimpleTypePrimMap.put(
            "base64Binary",
            byteArrayClass == null
                ? (byteArrayClass = loadClass("[B"))
                : byteArrayClass);
        xsdSimpleTypePrimMap.put(
            "binary",
            byteArrayClass == null
                ? (byteArrayClass = loadClass("[B"))
                : byteArrayClass);
        xsdSimpleTypePrimMap.put(
            "uriReference",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "ID",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "IDREF",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "ENTITY",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "NOTATION",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "QName",
            qNameClass == null
                ? (qNameClass = loadClass("javax.xml.namespace.QName"))
                : qNameClass);
        xsdSimpleTypePrimMap.put(
            "language",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "IDREFS",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "ENTITIES",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "NMTOKEN",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "NMTOKENS",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "Name",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "NCName",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);
        xsdSimpleTypePrimMap.put(
            "integer",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        xsdSimpleTypePrimMap.put(
            "nonPositiveInteger",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        xsdSimpleTypePrimMap.put(
            "negativeInteger",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        // The fixed-width integer names map to primitives of the same width, mirroring the wrapper
        // choices in the first table.
        xsdSimpleTypePrimMap.put("long", long.class);
        xsdSimpleTypePrimMap.put("int", int.class);
        xsdSimpleTypePrimMap.put("short", short.class);
        xsdSimpleTypePrimMap.put("byte", byte.class);
        xsdSimpleTypePrimMap.put(
            "nonNegativeInteger",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        xsdSimpleTypePrimMap.put(
            "unsignedLong",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        // The unsigned types keep the widening from the first table, only as primitives:
        // unsignedInt to long, unsignedShort to int and unsignedByte to short. unsignedLong above
        // stays BigInteger, since no primitive holds its range.
        xsdSimpleTypePrimMap.put("unsignedInt", long.class);
        xsdSimpleTypePrimMap.put("unsignedShort", int.class);
        xsdSimpleTypePrimMap.put("unsignedByte", short.class);
        xsdSimpleTypePrimMap.put(
            "positiveInteger",
            bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass);
        xsdSimpleTypePrimMap.put(
            "date",
            dateClass == null
                ? (dateClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Date"))
                : dateClass);
        xsdSimpleTypePrimMap.put(
            "time",
            timeClass == null
                ? (timeClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Time"))
                : timeClass);
        xsdSimpleTypePrimMap.put(
            "dateTime",
            dateTimeClass == null
                ? (dateTimeClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.DateTime"))
                : dateTimeClass);
        xsdSimpleTypePrimMap.put(
            "duration",
            durationClass == null
                ? (durationClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Duration"))
                : durationClass);
        xsdSimpleTypePrimMap.put(
            "gMonth",
            gMonthClass == null
                ? (gMonthClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GMonth"))
                : gMonthClass);
        xsdSimpleTypePrimMap.put(
            "gYear",
            gYearClass == null
                ? (gYearClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GYear"))
                : gYearClass);
        xsdSimpleTypePrimMap.put(
            "gYearMonth",
            gYearMonthClass == null
                ? (gYearMonthClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GYearMonth"))
                : gYearMonthClass);
        xsdSimpleTypePrimMap.put(
            "gDay",
            gDayClass == null
                ? (gDayClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GDay"))
                : gDayClass);
        xsdSimpleTypePrimMap.put(
            "gMonthDay",
            gMonthDayClass == null
                ? (gMonthDayClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GMonthDay"))
                : gMonthDayClass);
        xsdSimpleTypePrimMap.put(
            "hexBinary",
            hexBinaryClass == null
                ? (hexBinaryClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.HexBinary"))
                : hexBinaryClass);
        xsdSimpleTypePrimMap.put(
            "normalizedString",
            normalizedStringClass == null
                ? (normalizedStringClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.NormalizedString"))
                : normalizedStringClass);
        xsdSimpleTypePrimMap.put(
            "token",
            tokenClass == null
                ? (tokenClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Token"))
                : tokenClass);
        xsdSimpleTypePrimMap.put(
            "anyURI",
            stringClass == null
                ? (stringClass = loadClass("java.lang.String"))
                : stringClass);

        // Names are stored as Class.getName reports them or as written in source. Primitives
        // appear under their keyword, String under its full name, and byte[] under both "byte[]"
        // and its binary name "[B". Wrapper names such as java.lang.Integer are absent, so
        // isPrimitive answers false for them.
        javaSimpleTypeSet.add("java.lang.String");
        javaSimpleTypeSet.add("boolean");
        javaSimpleTypeSet.add("byte");
        // char is listed although no XSD key in the tables maps to Character; getPrimitiveObject
        // and getPrimitiveType handle Character and char directly.
        javaSimpleTypeSet.add("char");
        javaSimpleTypeSet.add("short");
        javaSimpleTypeSet.add("int");
        javaSimpleTypeSet.add("long");
        javaSimpleTypeSet.add("float");
        javaSimpleTypeSet.add("double");
        javaSimpleTypeSet.add("byte[]");
        javaSimpleTypeSet.add("[B");

        // This set holds the eight Java primitive Class objects, with no String and no byte[].
        // Wrapper classes such as Integer.class therefore do not count as literal types.
        javaLiteralTypeSet.add(boolean.class);
        javaLiteralTypeSet.add(byte.class);
        javaLiteralTypeSet.add(char.class);
        javaLiteralTypeSet.add(double.class);
        javaLiteralTypeSet.add(float.class);
        javaLiteralTypeSet.add(int.class);
        javaLiteralTypeSet.add(long.class);
        javaLiteralTypeSet.add(short.class);
    }

    /**
     * Returns if a Java Class is a literal Wasp or XML Schema primitive
     * type or not.
     * Wasp literal primitive types are defined as Java primitive except
     * byte array types.
     *
     * @param cls the class type to be verified
     * @return true if the Java Class is a literal Wasp or XML Schema
     *         primitive type, false otherwise
     */
    public static boolean isJavaLiteralType(Class cls) {
        // Membership uses Class equality, which is identity, so only these exact primitive classes
        // match. A null argument returns false.
        return javaLiteralTypeSet.contains(cls);
    }

    /**
     * Returns a Java <code>Class</code> of a primitive type given by an
     * XML schema namespace URI and a type name. Derivations of XML
     * schema primitive types are also accepted.
     *
     * @param typeNS the XML schema namespace URI
     * @param type the XML schema type's name
     * @return the primitive Java <code>Class</code> or null if the type
     *         is not known to the <code>PrimitiveTypeAccessor</code>
     */
    public static Class getPrimitiveClass(String typeNS, String type) {
        // A null namespace returns null before any equals call, so untyped tokens are allowed
        // here. getPrimitiveObject relies on this null result to raise its own error message.
        if (typeNS == null) {
            return null;
        }
        // The 1999, 2000/10 and 2001 schema namespaces are all accepted and read the same table,
        // so "int" under any of them yields Integer.class. An unknown local name, or a null one,
        // gets null from the map.
        if (typeNS.equals("http://www.w3.org/1999/XMLSchema")) {
            return (Class) xsdSimpleTypeMap.get(type);
        }
        if (typeNS.equals("http://www.w3.org/2000/10/XMLSchema")) {
            return (Class) xsdSimpleTypeMap.get(type);
        }
        if (typeNS.equals("http://www.w3.org/2001/XMLSchema")) {
            return (Class) xsdSimpleTypeMap.get(type);
        }
        else if (typeNS.equals("http://www.w3.org/1999/XMLSchema-instance")) {
            // The 1999 schema-instance namespace fails with an unchecked RuntimeException instead
            // of returning null, so callers see a failure rather than an unknown type. Any other
            // namespace gives null.
            throw new RuntimeException("Unhandled type " + type + "[" + typeNS + "]");
        }
        else {
            return null;
        }
    }

    /**
     * Returns the Java class, primitive where possible, for array
     * elements of the given XML schema type
     * @return the Java class or null if the type is not known
     * @param type the XML schema type's name
     * @param typeNS the XML schema namespace URI
     */
    public static Class getPrimitiveArrayClass(String type, String typeNS) {
        // Arguments come in the order (type, typeNS), the reverse of getPrimitiveClass. typeNS
        // must not be null, because typeNS.equals is called on it directly.
        Class cls;

        // These are the same three schema namespaces as getPrimitiveClass, but they are looked up
        // in xsdSimpleTypePrimMap. For example, "unsignedShort" gives int.class here and
        // Integer.class there. A missing key falls through to the final null.
        if (typeNS.equals("http://www.w3.org/1999/XMLSchema")) {
            cls = (Class) xsdSimpleTypePrimMap.get(type);
            if (cls != null) {
                return cls;
            }
        }
        else if (typeNS.equals("http://www.w3.org/2000/10/XMLSchema")) {
            cls = (Class) xsdSimpleTypePrimMap.get(type);
            if (cls != null) {
                return cls;
            }
        }
        else if (typeNS.equals("http://www.w3.org/2001/XMLSchema")) {
            cls = (Class) xsdSimpleTypePrimMap.get(type);
            if (cls != null) {
                return cls;
            }
        }
        // Unknown names and every other namespace end here. Unlike getPrimitiveClass, this method
        // does not single out the schema-instance namespace, so it also gives null.
        return null;
    }

    /**
     * Returns a <code>Object</code> Deserialized from the tokenizer given a
     * specific primitive Java class type.
     *
     * @param c the expected Java class
     * @param tokenizer the tokenizer used to fetch the primitive value description
     * @return a <code>Object</code> instance
     * @exception MessageProcessingException
     */
    public static Object getPrimitiveObject(Class c, EncodingTokenizer tokenizer)
        throws MessageProcessingException, DeserializationException {

        // The lexical value is read once, before the class is resolved, and serves both the QName
        // branch and the string overload.
        String value = tokenizer.getPrimitiveTokenValue();

        // When the expected class is Object.class, the concrete class comes from the namespace and
        // name the tokenizer reports, through getPrimitiveClass. For example, a token typed as
        // double in the 2001 schema namespace turns Object.class into Double.class.
        if (c == (objectClass == null
            ? (objectClass = loadClass("java.lang.Object"))
            : objectClass)) {
            // get simple type name
            // then get corresponding primitive type and continue
            c =
                getPrimitiveClass(
                    tokenizer.getTokenTypeNamespaceURI(),
                    tokenizer.getTokenTypeName());
            // A null result here covers three cases: an untyped token, an unknown name, and a
            // namespace outside the three schema ones. Only the untyped case gets its own message.
            // The schema-instance namespace never reaches this point, because getPrimitiveClass
            // throws for it.
            if (c == null) {
                if (tokenizer.getTokenTypeNamespaceURI() == null
                    && tokenizer.getTokenTypeName() == null) {
                    throw new DeserializationException("XML type was recognized as primitive but no mapping to any Java type was found : [ no xsd:type defined ]");
                }
                else {
                    throw new DeserializationException(
                        "XML type was recognized as primitive but no mapping to any Java type was found : {"
                            + tokenizer.getTokenTypeNamespaceURI()
                            + "}"
                            + tokenizer.getTokenTypeName());
                }
            }
        }

        // QName values need the tokenizer's convertToQName, so this check must happen in this
        // overload. Passing QName.class to the string overload would fall through to its final
        // DeserializationException.
        if (c == (qNameClass == null
            ? (qNameClass = loadClass("javax.xml.namespace.QName"))
            : qNameClass)) {
            // special handling of QName type
            return tokenizer.convertToQName(value);
        }
        else {
            // All other classes, including one just resolved from Object.class, are converted from
            // the string alone.
            return getPrimitiveObject(c, value);
        }
    }

    /**
     * Returns a <code>Object</code> Deserialized from a string value
     * given a specific primitive Java class type.
     *
     * @param c the expected Java class
     * @param value the string to be deserialized
     * @return a <code>Object</code> instance
     * @exception MessageProcessingException
     */
    public static Object getPrimitiveObject(Class c, String value)
        throws MessageProcessingException, DeserializationException {
        // A null string yields null for any class, before c is examined, so even an unsupported c
        // with a null value raises no error.
        if (value == null) {
            return null;
        }

        // Each branch compares c by identity against the wrapper and the primitive class together,
        // so Integer.class and int.class both produce an Integer object. Because the return type
        // is Object, primitive targets always come back boxed.
        if (c == (stringClass == null
            ? (stringClass = loadClass("java.lang.String"))
            : stringClass)) {
            // The string is returned unchanged, with no whitespace handling; normalizedString and
            // token go through their own classes further down.
            return value;
        }
        else if (
            c == (booleanClass == null
                ? (booleanClass = loadClass("java.lang.Boolean"))
                : booleanClass)
                || c == boolean.class) {
            // Only the four XSD lexical forms are accepted, and the match is case-sensitive with
            // no trimming. "1" gives TRUE and "0" gives FALSE, while "True" or " true" throw
            // DeserializationException.
            if ("true".equals(value) || "1".equals(value)) {
                return Boolean.TRUE;
            }
            else if ("false".equals(value) || "0".equals(value)) {
                return Boolean.FALSE;
            }
            else {
                throw new DeserializationException(
                    "Unexpected boolean value : " + value);
            }
        }
        else if (
            c == (characterClass == null
                ? (characterClass = loadClass("java.lang.Character"))
                : characterClass)
                || c == char.class) {
            // Only the first character is kept, so "abc" yields 'a'. An empty string makes
            // charAt(0) throw StringIndexOutOfBoundsException, which is not wrapped.
            return new Character(value.charAt(0));
        }
        else if (
            c == (byteClass == null
                ? (byteClass = loadClass("java.lang.Byte"))
                : byteClass)
                || c == byte.class) {
            // The integer types parse with valueOf. Malformed or out-of-range text, such as "300"
            // for a byte, therefore throws NumberFormatException directly rather than
            // DeserializationException, unlike the float and double branches.
            return Byte.valueOf(value);
        }
        else if (
            c == (shortClass == null
                ? (shortClass = loadClass("java.lang.Short"))
                : shortClass)
                || c == short.class) {
            return Short.valueOf(value);
        }
        else if (
            c == (integerClass == null
                ? (integerClass = loadClass("java.lang.Integer"))
                : integerClass)
                || c == int.class) {
            return Integer.valueOf(value);
        }
        else if (
            c == (longClass == null
                ? (longClass = loadClass("java.lang.Long"))
                : longClass)
                || c == long.class) {
            return Long.valueOf(value);
        }
        else if (
            c == (floatClass == null
                ? (floatClass = loadClass("java.lang.Float"))
                : floatClass)
                || c == float.class) {
            // XSD spells the special values "INF", "-INF" and "NaN", so these are matched exactly
            // before any parsing. Other text goes to Float.valueOf, and its NumberFormatException
            // is wrapped with the offending text. For example, "abc" becomes a
            // DeserializationException with the message "Unexpected float value : abc".
            if (value.equals("INF")) {
                return new Float(Float.POSITIVE_INFINITY);
            }
            else if (value.equals("-INF")) {
                return new Float(Float.NEGATIVE_INFINITY);
            }
            else if (value.equals("NaN")) {
                return new Float(Float.NaN);
            }
            else {
                try {
                    return Float.valueOf(value);
                }
                catch (NumberFormatException e) {
                    throw new DeserializationException(
                        "Unexpected float value : " + value,
                        e);
                }
            }
        }
        else if (
            c == (doubleClass == null
                ? (doubleClass = loadClass("java.lang.Double"))
                : doubleClass)
                || c == double.class) {
            // The double branch follows the same rules as the float branch, at double precision,
            // with its own message text.
            if (value.equals("INF")) {
                return new Double(Double.POSITIVE_INFINITY);
            }
            else if (value.equals("-INF")) {
                return new Double(Double.NEGATIVE_INFINITY);
            }
            else if (value.equals("NaN")) {
                return new Double(Double.NaN);
            }
            else {
                try {
                    return Double.valueOf(value);
                }
                catch (NumberFormatException e) {
                    throw new DeserializationException(
                        "Unexpected double value : " + value,
                        e);
                }
            }
        }
        else if (
            c == (bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass)) {
            // BigInteger is shared by integer, nonNegativeInteger, unsignedLong and the other
            // unbounded kinds. The class carries no record of which XSD name chose it, so the sign
            // or range limits of those names are not applied here. Malformed text throws
            // NumberFormatException unwrapped.
            return new BigInteger(value);
        }
        else if (
            c == (bigDecimalClass == null
                ? (bigDecimalClass = loadClass("java.math.BigDecimal"))
                : bigDecimalClass)) {
            // Decimal text such as "12.50" keeps its scale of 2 in the BigDecimal. Malformed text
            // throws NumberFormatException unwrapped.
            return new BigDecimal(value);
        }
        else if (c == (byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass)) {
            try {
                // The Base64 text becomes ASCII bytes first because Base64.decode is called with a
                // byte array. writePrimitiveObject does the reverse with Base64.encode and the
                // same charset.
                byte[] encoded = value.getBytes("US-ASCII");
                return Base64.decode(encoded);
            }
            catch (UnsupportedEncodingException e) {
                // A failure to encode as US-ASCII surfaces as a DeserializationException that
                // wraps the encoding exception.
                throw new DeserializationException(e);
            }
        }
        // The nine date and time constructors share one try block, and any Exception they throw is
        // wrapped in DeserializationException. If c matches none of them, the block ends without
        // returning and control goes on to the remaining checks. The NoClassDefFoundError from
        // loadClass is an Error, not an Exception, so it passes through uncaught.
        try {
            if (c == (dateClass == null
                ? (dateClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Date"))
                : dateClass)) {
                // Each xsdbuiltin value is built from the raw lexical string, and parsing happens
                // inside its constructor.
                return new Date(value);
            }
            else if (c == (timeClass == null
                ? (timeClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Time"))
                : timeClass)) {
                return new Time(value);
            }
            else if (
                c == (dateTimeClass == null
                    ? (dateTimeClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.DateTime"))
                    : dateTimeClass)) {
                return new DateTime(value);
            }
            else if (
                c == (durationClass == null
                    ? (durationClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Duration"))
                    : durationClass)) {
                return new Duration(value);
            }
            else if (
                c == (gMonthClass == null
                    ? (gMonthClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GMonth"))
                    : gMonthClass)) {
                return new GMonth(value);
            }
            else if (
                c == (gYearClass == null
                    ? (gYearClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GYear"))
                    : gYearClass)) {
                return new GYear(value);
            }
            else if (
                c == (gYearMonthClass == null
                    ? (gYearMonthClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GYearMonth"))
                    : gYearMonthClass)) {
                return new GYearMonth(value);
            }
            else if (
                c == (gDayClass == null
                    ? (gDayClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GDay"))
                    : gDayClass)) {
                return new GDay(value);
            }
            else if (
                c == (gMonthDayClass == null
                    ? (gMonthDayClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GMonthDay"))
                    : gMonthDayClass)) {
                return new GMonthDay(value);
            }
        }
        catch (Exception e) {
            throw new DeserializationException(e);
        }
        // hexBinary, normalizedString and token are tested after the date block, each inside its
        // own try that wraps constructor failures the same way.
        if (c == (hexBinaryClass == null
            ? (hexBinaryClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.HexBinary"))
            : hexBinaryClass)) {
            try {
                return new HexBinary(value);
            }
            catch (Exception e) {
                throw new DeserializationException(e);
            }
        }
        else if (
            c == (normalizedStringClass == null
                ? (normalizedStringClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.NormalizedString"))
                : normalizedStringClass)) {
            try {
                return new NormalizedString(value);
            }
            catch (Exception e) {
                throw new DeserializationException(e);
            }
        }
        else if (
            c == (tokenClass == null
                ? (tokenClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Token"))
                : tokenClass)) {
            try {
                return new Token(value);
            }
            catch (Exception e) {
                throw new DeserializationException(e);
            }
        }
        // Control reaches this throw when c matched no branch. Examples are char[].class,
        // QName.class, and Object.class passed straight to this overload, since only the tokenizer
        // overload resolves Object.
        throw new DeserializationException(
            "Internal exception: " + c + ": not a primitive type or not supported");
    }

    /**
     * Returns <code>Object</code> serialized as a string
     *
     * @param o the object to be serialized
     */
    public static String writePrimitiveObject(Object o) {
        // o must be non-null, because getClass is called on it without a check. Matching is by
        // exact class, so only a real byte[] takes the Base64 path.
        if (o.getClass() == (byteArrayClass == null
            ? (byteArrayClass = loadClass("[B"))
            : byteArrayClass)) {
            try {
                // The bytes are encoded to Base64 bytes, which are then read as US-ASCII to form
                // the lexical string. This is the inverse of the byte[] branch in
                // getPrimitiveObject.
                return new String(
                    Base64.encode((byte[]) o, false),
                    "US-ASCII");
            }
            catch (UnsupportedEncodingException e) {
                // Here the encoding failure becomes a RuntimeWrappedException, which must be
                // unchecked because this method declares no exceptions.
                throw new RuntimeWrappedException(e);
            }
        }
        else
            if (o.getClass() == (floatClass == null
                ? (floatClass = loadClass("java.lang.Float"))
                : floatClass)
                || o.getClass() == (doubleClass == null
                ? (doubleClass = loadClass("java.lang.Double"))
                : doubleClass)) {
            // XSD names the special float and double values "INF", "-INF" and "NaN", whereas
            // toString gives "Infinity" and "-Infinity". Finite values fall through to toString;
            // for example, 1.5f gives "1.5".
            double f = ((Number) o).doubleValue();
            // Widening a float to double keeps infinities and NaN, so one set of tests serves both
            // types.
            if (f == Double.NEGATIVE_INFINITY) {
                return "-INF";
            }
            if (f == Double.POSITIVE_INFINITY) {
                return "INF";
            }
            // NaN needs Double.isNaN, because NaN == NaN is false in Java.
            if (Double.isNaN(f)) {
                return "NaN";
            }
        }
        else if (
            o.getClass() == (booleanClass == null
                ? (booleanClass = loadClass("java.lang.Boolean"))
                : booleanClass)) {
            // Booleans are written as "1" and "0" rather than toString's "true" and "false".
            // getPrimitiveObject accepts both forms, so the value reads back unchanged.
            return ((Boolean) o).booleanValue() ? "1" : "0";
        }
        // Everything else uses its own toString: finite floats and doubles, String, the integer
        // wrappers, BigInteger, BigDecimal and the xsdbuiltin types. For example, Integer 42 gives
        // "42".
        return o.toString();
    }

    /**
     * Returns a <code>QName</code> instance corresponding
     * to the <code>Class</code> of a primitive Java type.
     *
     * @param c the primitive java class
     * @return the primitive simple type as a <code>QName</code>
     *         instance
     */
    public static QName getPrimitiveType(Class c) {
        // This method reverses the tables above, returning QNames that all use the 2001 schema
        // namespace, whatever namespace a value was read under. The mapping is many-to-one and
        // picks the base name. For example, an unsignedShort read as Integer comes back as int,
        // and any String comes back as string.
        if (c == (stringClass == null
            ? (stringClass = loadClass("java.lang.String"))
            : stringClass)) {
            return STRING_EXPANDED_NAME;
        }
        else if (
            c == (booleanClass == null
                ? (booleanClass = loadClass("java.lang.Boolean"))
                : booleanClass)
                || c == boolean.class) {
            return BOOLEAN_EXPANDED_NAME;
        }
        else if (
            c == (characterClass == null
                ? (characterClass = loadClass("java.lang.Character"))
                : characterClass)
                || c == char.class) {
            // char and Character have no XSD type of their own and share the string QName. Looking
            // that type back up in getPrimitiveClass therefore gives String, not Character.
            return CHARACTER_EXPANDED_NAME;
        }
        else if (
            c == (byteClass == null
                ? (byteClass = loadClass("java.lang.Byte"))
                : byteClass)
                || c == byte.class) {
            return BYTE_EXPANDED_NAME;
        }
        else if (
            c == (shortClass == null
                ? (shortClass = loadClass("java.lang.Short"))
                : shortClass)
                || c == short.class) {
            return SHORT_EXPANDED_NAME;
        }
        else if (
            c == (integerClass == null
                ? (integerClass = loadClass("java.lang.Integer"))
                : integerClass)
                || c == int.class) {
            return INTEGER_EXPANDED_NAME;
        }
        else if (
            c == (longClass == null
                ? (longClass = loadClass("java.lang.Long"))
                : longClass)
                || c == long.class) {
            return LONG_EXPANDED_NAME;
        }
        else if (
            c == (floatClass == null
                ? (floatClass = loadClass("java.lang.Float"))
                : floatClass)
                || c == float.class) {
            return FLOAT_EXPANDED_NAME;
        }
        else if (
            c == (doubleClass == null
                ? (doubleClass = loadClass("java.lang.Double"))
                : doubleClass)
                || c == double.class) {
            return DOUBLE_EXPANDED_NAME;
        }
        else if (
            c == (bigIntegerClass == null
                ? (bigIntegerClass = loadClass("java.math.BigInteger"))
                : bigIntegerClass)) {
            // BigInteger always maps to integer and BigDecimal to decimal, so derived names such
            // as positiveInteger or unsignedLong are not restored.
            return BIGINTEGER_EXPANDED_NAME;
        }
        else if (
            c == (bigDecimalClass == null
                ? (bigDecimalClass = loadClass("java.math.BigDecimal"))
                : bigDecimalClass)) {
            return BIGDECIMAL_EXPANDED_NAME;
        }
        else if (
            c == (dateClass == null
                ? (dateClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Date"))
                : dateClass)) {
            return DATE_EXPANDED_NAME;
        }
        else if (
            c == (timeClass == null
                ? (timeClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Time"))
                : timeClass)) {
            return TIME_EXPANDED_NAME;
        }
        else if (
            c == (dateTimeClass == null
                ? (dateTimeClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.DateTime"))
                : dateTimeClass)) {
            return DATETIME_EXPANDED_NAME;
        }
        else if (
            c == (durationClass == null
                ? (durationClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Duration"))
                : durationClass)) {
            return DURATION_EXPANDED_NAME;
        }
        else if (
            c == (gMonthClass == null
                ? (gMonthClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GMonth"))
                : gMonthClass)) {
            return GMONTH_EXPANDED_NAME;
        }
        else if (
            c == (gYearClass == null
                ? (gYearClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GYear"))
                : gYearClass)) {
            return GYEAR_EXPANDED_NAME;
        }
        else if (
            c == (gYearMonthClass == null
                ? (gYearMonthClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GYearMonth"))
                : gYearMonthClass)) {
            return GYEARMONTH_EXPANDED_NAME;
        }
        else if (
            c == (gDayClass == null
                ? (gDayClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GDay"))
                : gDayClass)) {
            return GDAY_EXPANDED_NAME;
        }
        else if (
            c == (gMonthDayClass == null
                ? (gMonthDayClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.GMonthDay"))
                : gMonthDayClass)) {
            return GMONTHDAY_EXPANDED_NAME;
        }
        else if (
            c == (hexBinaryClass == null
                ? (hexBinaryClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.HexBinary"))
                : hexBinaryClass)) {
            return HEXBINARY_EXPANDED_NAME;
        }
        else if (
            c == (normalizedStringClass == null
                ? (normalizedStringClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.NormalizedString"))
                : normalizedStringClass)) {
            return NORMALIZEDSTRING_EXPANDED_NAME;
        }
        else if (
            c == (tokenClass == null
                ? (tokenClass = loadClass("org.garnetor.wasp.serialization.xsdbuiltin.Token"))
                : tokenClass)) {
            return TOKEN_EXPANDED_NAME;
        }
        else if (c == (byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass)) {
            // byte[] is reported as base64Binary, matching the Base64 text that
            // writePrimitiveObject produces for it; hexBinary values use their own class above.
            return BASE64BINARY_EXPANDED_NAME;
        }
        else if (c == (qNameClass == null
            ? (qNameClass = loadClass("javax.xml.namespace.QName"))
            : qNameClass)) {
            return QNAME_EXPANDED_NAME;
        }
        else {
            // Unmapped classes, such as Object or char[], give null rather than an exception, so
            // callers must check the result.
            return null;
        }
    }


    /**
     * Returns true if the Java class of the Object is primitive
     *
     * @param cls the <code>Class</code> object
     * @return true if primitive, false otherwise
     * @see Class
     */
    public static boolean isPrimitive(Class cls) {
        if (cls == (byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass)) {
            // byte array is not a Java primitive type per se but
            // should nevertheless be serialized in a similar fashion
            return true;
        }
        // Class.getName gives keyword names for primitives, so int.class becomes "int" and is
        // found, while Integer.class becomes "java.lang.Integer" and is not. Arrays other than
        // byte[], such as int[] named "[I", are rejected as well.
        return isPrimitive(cls.getName());
    }

    /**
     * Returns true if the Java type name denotes a primitive type
     *
     * @param javaTypeName the Java type name
     * @return true if primitive, false otherwise
     */
    public static boolean isPrimitive(String javaTypeName) {
        // The test is an exact, case-sensitive match against javaSimpleTypeSet, in which both
        // "byte[]" and "[B" count.
        return javaSimpleTypeSet.contains(javaTypeName);
    }

    /**
     * Resolves a class by its binary name with Class.forName, which uses the loader that defined
     * this class. A missing class becomes NoClassDefFoundError, an unchecked Error. The lazy-cache
     * expressions can therefore call this method without throws clauses, and the catch(Exception)
     * blocks in getPrimitiveObject do not absorb the failure.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }

}
