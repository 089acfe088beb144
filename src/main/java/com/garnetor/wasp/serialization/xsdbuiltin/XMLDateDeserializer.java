/*
 * Token-based counterpart of the Date deserializer. It asks the chain for the next XML
 * deserializer of the same mechanism type, has it read the current token as a DateTime, and turns
 * the outcome into a java.util.Date. There are three outcomes: null stays null, a DateTime is
 * converted at once, and a Reference is wrapped in a DateReference so the conversion happens when
 * the reference gets its value. DateReference nodes form a forward chain in which each getter
 * answers from the last node.
 */
package com.garnetor.wasp.serialization.xsdbuiltin;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.serialization.xsdbuiltin.DateTime;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Deserializer for java.util.Date.
 *
 * @mechanismtype ixretia:xmlser/1.0
 */
public class XMLDateDeserializer
    implements XMLDeserializer
{
    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
        // The chain must hold another XML deserializer of this mechanism type, or the cast fails.
        XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");

        // DateTime is passed as the target class in place of targetClass, so the delegate yields a
        // DateTime, not a Date; its Class is resolved by name on first use and kept in
        // dateTimeClass.
        Object ret = deserializer.deserialize(dataTokenizer, currentToken, dateTimeClass == null ? (dateTimeClass = classForName("org.garnetor.wasp.serialization.xsdbuiltin.DateTime")) : dateTimeClass, context, chain);
        if (ret == null) {
            return null;
        }
        else if (ret instanceof Reference) {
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
         * Takes the value class and schema type from prev, then hooks into the chain by calling
         * prev.setNextReference(this).
         */
        DateReference(Reference prev) {
            this.prev = prev;
            this.valueClass = prev.getValueClass();
            this.schemaType = prev.getSchemaType();
            prev.setNextReference(this);
        }

        public Type getSchemaType() {
            if (next != null)
                return next.getSchemaType();
            return schemaType;
        }

        public void setNextReference(Reference nextReference) {
            // Recurses to the tail: with nodes A then B, calling A.setNextReference(C) gives A, B,
            // C.
            if (next != null)
                next.setNextReference(nextReference);
            else
                next = nextReference;
        }

        public Object getObjectValue() {
            // Before any value is set and with no successor, value is still null and null is
            // returned.
            if (next != null)
                return next.getObjectValue();
            return value;
        }

        public void setObjectValue(Object value) {
            // The DateTime is converted once here, and the Date is what next receives.
            this.value = ((DateTime)value).toJavaUtilDate();
            if (next != null)
                next.setObjectValue(this.value);
        }

        public Class getValueClass() {
            // Delegates to the tail when one exists; otherwise returns the class copied from prev.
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
            // Turns the checked ClassNotFoundException into an error, so the callers need no
            // throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
