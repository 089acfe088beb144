/*
 * Deserializes java.util.Date by delegating to the next deserializer in the chain with DateTime as
 * the target class, then converting the result. A plain DateTime becomes a Date through
 * toJavaUtilDate. A Reference result, whose value is not known yet, is wrapped in a DateReference
 * that joins the reference chain and converts the value when it is set later. A null result is
 * passed through as null.
 */
package com.garnetor.wasp.serialization.xsdbuiltin;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.xsdbuiltin.DateTime;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Deserializer for java.util.Date.
 */
public class DateDeserializer
    implements Deserializer
{
    public String getMechanismType() {
        return Deserializer.MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
        Deserializer deserializer = (Deserializer)chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);

        // The DateTime Class object is looked up by name on first use and cached in the static
        // field; later calls reuse it.
        Object ret = deserializer.deserialize(dataTokenizer, dateTimeClass == null ? (dateTimeClass = classForName("org.garnetor.wasp.serialization.xsdbuiltin.DateTime")) : dateTimeClass, context, chain);
        if (ret == null) {
            return null;
        }
        if(ret != null && ret instanceof Reference) {
            // A Reference means the value arrives later, so a DateReference is linked behind it to
            // convert the DateTime when it is set.
            return new DateReference((Reference)ret);
        } else {
            return ((DateTime)ret).toJavaUtilDate();
        }
    }

    public void init(Configurable conf) {
       // nothing to do
    }

    static Class dateTimeClass;

    // inner helper class

    class DateReference
        implements Reference
    {
        /**
         * Copies the value class and schema type from the earlier reference, then registers itself
         * as that reference's successor.
         */
        DateReference(Reference prev) {
            this.prev = prev;
            this.valueClass = prev.getValueClass();
            this.schemaType = prev.getSchemaType();
            prev.setNextReference(this);
        }

        public Type getSchemaType() {
            // Once a later reference is linked, queries are answered by the end of the chain
            // rather than by this node.
            if (next != null)
                return next.getSchemaType();
            return schemaType;
        }

        public void setNextReference(Reference nextReference) {
            // The new reference is appended at the tail of the chain, not directly after this
            // node.
            if (next != null)
                next.setNextReference(nextReference);
            else
                next = nextReference;
        }

        public Object getObjectValue() {
            if (next != null)
                return next.getObjectValue();
            return value;
        }

        public void setObjectValue(Object value) {
            // Expects a DateTime; the converted Date is stored here and handed on, so later nodes
            // receive a Date, not a DateTime.
            this.value = ((DateTime)value).toJavaUtilDate();
            if (next != null)
                next.setObjectValue(this.value);
        }

        public Class getValueClass() {
            if (next != null)
                return next.getValueClass();
            return valueClass;
        }

        Reference prev;
        Reference next;
        Class valueClass;
        Type schemaType;
        Object value;
    }

    // Utils

    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into an error, so callers need no throws
            // clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
