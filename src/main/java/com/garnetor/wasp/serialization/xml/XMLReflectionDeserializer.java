/*
 * Turns an XML token stream into Java objects by reflection, steered by the schema construct that
 * the DeserializationContext is currently positioned on. deserialize sends attributes to
 * deserializeAttribute, simple-content types to deserializePrimitive, and everything else to
 * deserializeStructure, which passes array targets on to deserializeArray or
 * deserializeRepeatedSequence. For each attribute or child element, the schema name is matched to
 * a property or field of the target class. The member is then decoded by the next deserializer in
 * the context's DeserializationChain and written back through a setter or the field. Every
 * SchemaContext.State taken from the context is later passed to leave, and every pooled token is
 * released, so those pairings must stay balanced when the code changes.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.serialization.DeserializationException;
import com.garnetor.wasp.serialization.DuplicateAccessException;
import com.garnetor.wasp.serialization.FieldReference;
import com.garnetor.wasp.serialization.MethodReference;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xml.TokenPool;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Holds no per-message state beyond the shared noParams array, so one instance can serve nested
 * calls; each nested member goes through a chain lookup that may return this same class again.
 */
public class XMLReflectionDeserializer implements XMLDeserializer {
    
    /**
     * Empty array used by allocate both as the parameter-type list for finding the no-arg
     * constructor and as the empty argument list for invoking it.
     */
    private Class[] noParams = new Class[0];
    
    /**
     * Callers must have positioned the context on the construct that matches the current token
     * before calling. Both branches below read the schema type from the context rather than from
     * targetClass, so a Java class may be decoded differently under different schema types.
     */
    public Object deserialize(Tokenizer dataTokenizer, Token token, Class targetClass, 
    DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
        try {
            Type typeToDeserialize = context.getCurrentConstructSchemaType();
            SchemaConstruct.ConstructType constructType = context.getCurrentConstructType();
            
            // Attributes are checked first because their value comes from a start-tag token's
            // attribute list, not from element content.
            if (constructType == SchemaConstruct.ConstructType.ATTRIBUTE) {
                return deserializeAttribute(dataTokenizer, targetClass, context);
            }
            
            // primitive schema types and simple type derivations (kind bit 0x10) carry text content
            if (getPrimitiveClass(typeToDeserialize) != null || (typeToDeserialize.getKind() & 0x10) != 0) {
                // Reached when any type in the base chain maps to a known primitive, so a
                // restriction of a built-in type is still read as text.
                return deserializePrimitive(dataTokenizer, token, targetClass, context);
            } else {
                // Complex content, including arrays, whose children are themselves dispatched back
                // through deserialize via their own chains.
                return deserializeStructure(dataTokenizer, targetClass, context);
            }
        } catch (IOException ie) {
            // Each checked failure below is wrapped in the same way, so callers only ever see
            // MessageProcessingException.
            throw new MessageProcessingException(ie);
        } catch (org.garnetor.xml.TokenizerException tokex) {
            throw new MessageProcessingException(tokex);
        } catch (DuplicateAccessException dae) {
            throw new MessageProcessingException(dae);
        } catch (IntrospectionException e) {
            throw new MessageProcessingException(e);
        } catch (IllegalAccessException e) {
            throw new MessageProcessingException(e);
        } catch (InstantiationException e) {
            throw new MessageProcessingException(e);
        } catch (NoSuchFieldException e) {
            throw new MessageProcessingException(e);
        } catch (NoSuchMethodException e) {
            throw new MessageProcessingException(e);
        } catch (InvocationTargetException e) {
            throw new MessageProcessingException(e);
        }
    }
    
    
    
    /**
     * Walks from type up through getBaseType and returns the first Java class that
     * PrimitiveTypeAccessor reports for a named type; anonymous types (null name) are skipped. For
     * example, a named restriction that PrimitiveTypeAccessor does not know falls through to its
     * base and returns the base's class. Returns null when the chain runs out. The first type must
     * be non-null, since it is dereferenced at once.
     */
    private Class getPrimitiveClass(Type type) {
        do {
            QName name = type.getName();
            if (name != null) {
                Class ret = PrimitiveTypeAccessor.getPrimitiveClass(name.getNamespaceURI(), 
                name.getLocalPart());
                
                // A match ends the walk, so the most derived type that PrimitiveTypeAccessor knows
                // wins over its bases.
                if (ret != null)
                    return ret;
                
                type = type.getBaseType();
            } else {
                type = type.getBaseType();
            }
        } while (type != null);
        
        return null;
    }
    
    
    
    /**
     * Reads a start-tag token and takes the value of the attribute named by the current Attribute
     * construct, by namespace and local part. An absent attribute gives a null value, which the
     * enumeration and list paths turn into a null result.
     */
    private Object deserializeAttribute(Tokenizer dataTokenizer, Class targetClass, DeserializationContext context) 
    throws MessageProcessingException, IOException, TokenizerException {
        Attribute attr = (Attribute)context.getCurrentSchemaConstruct();
        
        // A freshly created Token is used here rather than one from TokenPool, so nothing has to
        // be released afterwards.
        Token token = new Token();
        dataTokenizer.readToken(token);
        
        // The lookup uses the attribute's qualified name, so an attribute with the same local part
        // in a different namespace is not picked up.
        String value = token.getAttributeValue(attr.getName().getNamespaceURI(), 
        attr.getName().getLocalPart());
        
        // QName targets are parsed by the tokenizer rather than by PrimitiveTypeAccessor, before
        // any schema-kind check is made.
        if (targetClass == QName.class) {
            return dataTokenizer.parseQName(value);
        }
        
        // The kind is taken from the schema type, so an enumeration or list type decides the path
        // even when targetClass itself is a plain class.
        Type contextType = context.getCurrentConstructSchemaType();
        
        // kind 20 is an enumeration, kind 17 a list
        if (contextType.getKind() == Type.ENUMERATION) 
            return deserializeEnumeration(targetClass, value, contextType);
        else if (contextType.getKind() == Type.SIMPLE_LIST)
            return deserializeList(targetClass, contextType, value);
        else
            return PrimitiveTypeAccessor.getPrimitiveObject(targetClass, value);
    }
    
    
    /**
     * Splits value on whitespace and converts each item to the component type of targetClass,
     * which must be an array class. For example, "1 2 3" with int[] gives countTokens 3, an int[3]
     * is allocated, and each converted item is stored with Array.set, which unwraps a boxed result
     * for a primitive component type. An empty string gives a zero-length array, and null returns
     * null.
     */
    private Object deserializeList(Class targetClass, Type type, String value) throws MessageProcessingException {
        if (value == null)
            return null;
        
        // The list extension must be present on any type of kind SIMPLE_LIST, because its item
        // type decides how each token is converted.
        SimpleTypeListExtension ext = (SimpleTypeListExtension)
        type.getExtension("SimpleTypeListExtension");
        
        Type t = ext.getItemType();
        
        // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
        // feed, so runs of whitespace never yield empty items.
        StringTokenizer tok = new StringTokenizer(value);
        // Counting first lets the array be sized once; nextToken is then called exactly that many
        // times.
        int tokens = tok.countTokens();
        Class componentClass = targetClass.getComponentType();
        
        Object ret = Array.newInstance(componentClass, tokens);
        
        for (int i = 0; i < tokens; i++) {
            String processedToken = tok.nextToken();
            
            Object compValue = null;
            // Items of an enumeration item type are resolved to constants by name; all other items
            // are converted as primitives.
            if (t.getKind() == Type.ENUMERATION)
                compValue = deserializeEnumeration(componentClass, processedToken, t);
            else
                compValue = PrimitiveTypeAccessor.getPrimitiveObject(componentClass, processedToken);
            
            Array.set(ret, i, compValue);
        }
        
        return ret;
    }
    
    
    
    /**
     * Maps the lexical value to a Java constant name, using the type's enum extension when it has
     * one and the generic element-name mapping otherwise. It then reads that public field of
     * targetClass with a null instance, which is how a static constant is fetched. A null value
     * returns null. An unknown name makes getField throw NoSuchFieldException, which the generic
     * catch wraps.
     */
    private Object deserializeEnumeration(Class targetClass, String value, Type schemaType) throws MessageProcessingException {
        try {
            if (value == null)
                return null;
            
            String elemName = null;
            // The extension carries the schema-to-Java value mapping for this type; without it,
            // the value itself goes through mapElementName.
            SimpleTypeEnumExtension ext = (SimpleTypeEnumExtension)schemaType.getExtension("SimpleTypeEnumExtension");
            
            if (ext != null) {
                elemName = ext.getJavaValue(value);
            } else {
                elemName = WaspSerializationHelper.mapElementName(value);
                
            }
            
            // getField finds only public fields, including inherited ones.
            Field fld = targetClass.getField(elemName);
            if (fld == null)
                throw new MessageProcessingException("Can not find field '" + elemName + "' within " + targetClass);
            
            // Passing null as the instance reads the static field value.
            return WaspSerializationHelper.getField(null, fld);
            
        } catch (MessageProcessingException mpe) {
            // Rethrown unchanged so that the generic catch below does not wrap it a second time.
            throw mpe;
        } catch (Exception e) {
            // Covers reflection and mapping failures, including an unknown constant name.
            throw new MessageProcessingException(e);
        }
    }
    
    /**
     * Handles elements with text-only content. When targetClass is a type that
     * PrimitiveTypeAccessor knows, or the schema type is an enumeration or list, the text is
     * converted directly. Otherwise targetClass is treated as a bean with a member named "value"
     * for the text, plus members for the schema attributes. The bean is allocated, its attributes
     * are filled, then the content is converted to the value member's type and stored. Nil
     * elements yield a null value.
     */
    private Object deserializePrimitive(Tokenizer dataTokenizer, Token currentToken, Class targetClass, 
    DeserializationContext context) 
    throws MessageProcessingException, DuplicateAccessException, IOException, TokenizerException, IntrospectionException, IllegalAccessException, NoSuchFieldException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        
        // Decided by the Java class, not the schema type, so a simple schema type bound to a
        // wrapper bean takes the bean path.
        boolean primitive = PrimitiveTypeAccessor.getPrimitiveType(targetClass) != null;
        Object ret = null;
        
        // Re-read from the context rather than passed in by the caller, so it matches the
        // construct that deserialize dispatched on.
        Type typeToDeserialize = context.getCurrentConstructSchemaType();
        
        // Enumeration and list kinds are recorded before the bean path runs, because both skip the
        // "value" member lookup.
        boolean deserializingEnumeration = false;
        if (typeToDeserialize.getKind() == Type.ENUMERATION) {
            deserializingEnumeration = true;
        }
        
        boolean deserializingList = false;
        if (typeToDeserialize.getKind() == Type.SIMPLE_LIST) {
            deserializingList = true;
        }
        
        Map props = null;
        
        PropertyDescriptor prop = null;
        Field field = null;
        
        Class classToDeserialize = null;
        
        // In these cases no object is allocated and the converted text is itself the result.
        if (primitive || deserializingEnumeration || deserializingList) {
            classToDeserialize = targetClass;
        } else {
            // The returned map is keyed by member name and holds either a PropertyDescriptor or a
            // Field for each member.
            props = WaspSerializationHelper.getProperties(targetClass);
            
            // The raw name "value" is tried first, then its mapped form; if neither matches, the
            // class cannot hold simple content.
            Object o = props.get("value");
            if (o == null) {
                // will throw exception if not found
                o = props.get(WaspSerializationHelper.mapElementName("value"));
                if (o == null)
                    throw new NoSuchFieldException("Don't know how to map " + "<" + "value" + ">" + " in " + targetClass);
                
            }
            
            // A property is preferred over a field only by what the map holds; the member's
            // declared type decides how the text is converted.
            if (o instanceof PropertyDescriptor) {
                prop = (PropertyDescriptor)o;
                classToDeserialize = prop.getPropertyType();
            } else {
                field = (Field)o;
                classToDeserialize = field.getType();
            }
            // Allocated before reading attributes because deserializeAttributes writes into this
            // instance.
            ret = allocate(targetClass);
            // Attributes are filled before the loop below moves the tokenizer past the start tag
            // into the content.
            deserializeAttributes(dataTokenizer, ret, context, null, typeToDeserialize);
        }
        
        // Stays null for a nil element; non-nil elements leave the loop below with at least an
        // empty string.
        String value = null;
        
        // token codes: 2 start of element, 3 end of element, 4 content
        if (SerializationHelper.isNil(currentToken)) {
            
            // For a nil element, everything up to the end tag is skipped and value stays null; a
            // child element is still rejected.
            int tok;
            // Token codes other than the start and end of an element are ignored while skipping.
            while ((tok = dataTokenizer.next()) != 3) {
                switch (tok) {
                    case 2 :
                        throw new MessageProcessingException("Bad message : expected text, got start of element {" +
                        dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName());
                }
            }
            
        } else {
            // Reused as the loop condition, so the loop stops right after consuming this element's
            // end tag.
            int tok;
            
            // collect text content up to the end of the element
            do {
                // Text delivered in several content tokens is joined; for example, content tokens
                // "ab" and "cd" give "abcd".
                tok = dataTokenizer.next();
                switch (tok) {
                    case 4 : 
                        if (value != null)
                            value += dataTokenizer.readContent();
                        else
                            value = dataTokenizer.readContent();
                        break;
                        
                    // Simple content cannot contain child elements, so any start tag aborts the
                    // read.
                    case 2 : 
                        throw new MessageProcessingException("Bad message : expected text, got start of element {" +
                        dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName());
                }
            } while (tok != 3);
            
            // An empty, non-nil element gives "" rather than null, which keeps it distinct from
            // nil.
            if (value == null)
                value = "";
        }
        
        
        // Enumerations and lists return here, before the QName and primitive conversions, and a
        // nil element gives null on both paths.
        if (deserializingEnumeration)
            return deserializeEnumeration(targetClass, value, typeToDeserialize);
        else if (deserializingList)
            return deserializeList(targetClass, typeToDeserialize, value);
        
        // Holds the text converted to the value member's type, or to targetClass itself on the
        // primitive path.
        Object converted = null;
        // QName content is parsed by the tokenizer, like the attribute case in
        // deserializeAttribute.
        if (classToDeserialize == QName.class) {
            converted = dataTokenizer.parseQName(value);
        } else {
            converted = PrimitiveTypeAccessor.getPrimitiveObject(classToDeserialize, value);
        }
        
        // No bean was allocated on the primitive path, so the converted value is returned as is.
        if (primitive)
            return converted;
        
        // On the bean path exactly one of prop and field is non-null, set from the map entry found
        // above.
        if (prop != null) {
            Method writeMethod = prop.getWriteMethod();
            
            // A read-only property cannot receive the content, so the value cannot be stored.
            if (writeMethod == null) {
                throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
            }
            // Setter failures are wrapped together with the value's class and the setter, for
            // diagnosis.
            try {
                writeMethod.invoke(ret, converted);
            } catch (Exception e) {
                throw new MessageProcessingException("Exception thrown while setting value of class " + 
                (converted != null ? converted.getClass().getName() : "<null>") + " into " + writeMethod, e);
            }
        } else {
            // setField already turns type mismatches into MessageProcessingException; this catch
            // adds the member context for any other failure.
            try {
                setField(ret, field, converted);
            } catch (Exception e) {
                throw new MessageProcessingException("Exception thrown while setting value of class " + (converted != null ? converted.getClass().getName() : "<null>") + " into " + field, e);
            }
        }
        
        return ret;
    }
    
    /**
     * Fills fillInto from the type's own attributes first, then from its attribute groups,
     * recursively.
     */
    private void deserializeAttributes(Tokenizer dataTokenizer, Object fillInto, 
    DeserializationContext context, DeserializationChain next, Type type) 
    throws MessageProcessingException, IOException, TokenizerException, DuplicateAccessException, 
    IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        
        // Attributes declared directly on the type are read before any group attributes.
        deserializeAttributes(dataTokenizer, fillInto, context, next, type.getAttributes());
        // Groups may nest; the recursion below reads all of them.
        deserializeAttributeGroups(dataTokenizer, fillInto, context, next, type.getAttributeGroups());
    }
    
    /**
     * Depth-first: each group's own attributes are read, then its nested groups. A null array
     * means the type has no groups.
     */
    private void deserializeAttributeGroups(Tokenizer dataTokenizer, Object fillInto, 
    DeserializationContext context, DeserializationChain next, AttributeGroup [] attributeGroups) 
    throws MessageProcessingException, IOException, DuplicateAccessException, 
    IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        
        // A null array means no groups at this level.
        if (attributeGroups == null)
            return;
        
        // Groups are processed in array order, each fully including its nested groups before the
        // next one.
        for (int i = 0; i < attributeGroups.length; i++) {
            deserializeAttributes(dataTokenizer, fillInto, context, next, attributeGroups[i].getAttributes());
            
            deserializeAttributeGroups(dataTokenizer, fillInto, context, next, attributeGroups[i].getAttributeGroups());
        }
    }
    
    /**
     * For each attribute, the context is pointed at that attribute so that deserialize, reached
     * through the member's chain, takes its attribute branch. The member name comes from the
     * construct and is looked up in fillInto's properties by raw name, then mapped name. Unlike
     * child elements, no decapitalized-name fallback is tried here. The value is written through
     * the setter or the field.
     */
    private void deserializeAttributes(Tokenizer dataTokenizer, Object fillInto, 
    DeserializationContext context, DeserializationChain next, Attribute[] attributes) 
    throws MessageProcessingException, IOException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        // A null array means the type or group declares no attributes.
        if (attributes == null)
            return;
        
        // Looked up once per call on the runtime class of fillInto, which may be a subclass of the
        // declared target.
        Map props = WaspSerializationHelper.getProperties(fillInto.getClass());
        
        for (int i = 0; i < attributes.length; i++) {
            // The returned state is passed to leave after the member is read, returning the
            // context to the enclosing type before the next attribute.
            SchemaContext.State state = context.putSchemaConstruct(attributes[i]);
            
            // Derived from the construct the context now points at, which is the attribute just
            // pushed.
            String name = WaspSerializationHelper.getConstructJavaMemberName(context.getCurrentSchemaConstruct());
            Object found = props.get(name);
            PropertyDescriptor prop = null;
            Field field = null;
            
            // Falls back to the mapped element name before giving up with NoSuchFieldException.
            if (found == null) {
                // will throw exception if not found
                found = props.get(WaspSerializationHelper.mapElementName(name));
                if (found == null)
                    throw new NoSuchFieldException("Don't know how to map " + "<" + name + ">" + " in " + fillInto.getClass());
                
            }
            
            // The map value's runtime type decides between setter and direct field access.
            if (found instanceof PropertyDescriptor)
                prop = (PropertyDescriptor)found;
            else
                field = (Field)found;
                
                Class memberClass;
            if (prop == null) {
                memberClass = field.getType();
            } else {
                memberClass = prop.getPropertyType();
            }
            
            // The chain is chosen by the member's Java type and is given back to the context once
            // the member has been read.
            DeserializationChain chain = context.getDeserializationChain(memberClass);
            // Asks for the next deserializer registered under this class's mechanism string, so a
            // nested member may be handled by this class again.
            XMLDeserializer memberDeserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
            
            // Pooled token; it is returned to TokenPool after the member deserializer is done with
            // it.
            Token currentToken = TokenPool.getToken();
            try {
                // Gives the member deserializer the current start-tag token, from which
                // deserializeAttribute takes the attribute value.
                dataTokenizer.readToken(currentToken);
            } catch (Exception e) {
                throw new MessageProcessingException(e);
            }
            // The context still points at the attribute, so a nested deserialize call dispatches
            // to deserializeAttribute.
            Object member = memberDeserializer.deserialize(dataTokenizer, currentToken, memberClass, context, chain);
            // Released before the value is stored, so the setter call below runs without the chain
            // held.
            context.releaseDeserializationChain(chain);
            
            TokenPool.releaseToken(currentToken);
            
            // Must run before the next attribute is pushed, or the next name would be resolved in
            // the wrong scope.
            context.leave(state);
            
            // Attribute values are stored at once; this path has no Reference handling.
            if (prop != null) {
                Method writeMethod = prop.getWriteMethod();
                
                if (writeMethod == null) {
                    throw new DeserializationException("No write method for property " + prop.getName() + ", class " + fillInto.getClass());
                }
                writeMethod.invoke(fillInto, member);
            } else {
                setField(fillInto, field, member);
            }
        }
    }
    
    
    /**
     * Builds a bean for a complex type. Array targets go to deserializeArray. Otherwise the bean
     * is allocated and its attributes filled, then the member's content model is entered. Each
     * child element up to the end tag is matched against the schema, mapped to a property or
     * field, decoded through its chain and stored. Values of repeating constructs are collected
     * per member and written as arrays once the end tag is reached, so repeated elements need not
     * be next to each other. A Reference result is not stored; a write-back reference is attached
     * to it instead.
     */
    private Object deserializeStructure(Tokenizer dataTokenizer, Class targetClass, 
    DeserializationContext context) 
    throws MessageProcessingException, DuplicateAccessException, IOException, 
    TokenizerException, IntrospectionException, IllegalAccessException, 
    NoSuchFieldException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        
        // Array targets have no properties of their own, so they are handled before any
        // allocation.
        if (targetClass.isArray()) {
            return deserializeArray(dataTokenizer, targetClass, context);
        }
        
        // The bean is created before its attributes and children, since both are written into it.
        Object ret = allocate(targetClass);
        
        Type typeToDeserialize = context.getCurrentConstructSchemaType();
        // Attributes come from the start tag, so they are read before the content loop advances
        // the tokenizer.
        deserializeAttributes(dataTokenizer, ret, context, null, typeToDeserialize);
        
        // Enters the type's content model; the returned state is left after the loop, before any
        // collected arrays are built.
        SchemaContext.State state = context.enterCurrentMember();
        
        int tok;
        Map arrays = null;
        // nextNonWhitespace skips whitespace; every token other than the end tag is handled as the
        // start of a child element.
        while ((tok = SerializationHelper.nextNonWhitespace(dataTokenizer)) != 3) {
            // StartTag
            
            
            if (context.nextSchemaConstruct(dataTokenizer.getNamespace(), dataTokenizer.getLocalName()) == null) 
                throw new MessageProcessingException("Unexpected input element {" + 
                dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName() + context.getCurrentSchemaConstruct());
            
            
            
            // For a repeating construct, a Member built from the element's name and type is
            // pushed, and its state is left once the item has been read.
            boolean isArray = context.isCurrentConstructArray();
            SchemaContext.State arrayState = null;
            // The pushed Member describes a single occurrence, so the nested deserializer is
            // handed the item rather than the repeating particle.
            if (isArray) {
                arrayState = context.putMember(new Member(context.getCurrentConstructName(), context.getCurrentConstructSchemaType()));
            }
            
            
            
            // Properties of the declared targetClass, looked up again on every child element.
            Map props = WaspSerializationHelper.getProperties(targetClass);
            
            // Computed after nextSchemaConstruct, so it names the child that matched, not the
            // enclosing type.
            String name = WaspSerializationHelper.getConstructJavaMemberName(context.getCurrentSchemaConstruct());
            // The first lookup uses the schema-derived Java member name as is.
            Object found = props.get(name);
            PropertyDescriptor prop = null;
            Field field = null;
            
            // Fallbacks: the mapped element name, then the decapitalized name.
            if (found == null) {
                // will throw exception if not found
                
                // try java.name mapping
                found = props.get(WaspSerializationHelper.mapElementName(name));
                
                // try decapitalized name mapping
                if (found == null) {
                    // For example, if decapitalizeName turns "Price" into "price", the element can
                    // match a property described as "price".
                    found = props.get(WaspSerializationHelper.decapitalizeName(name));
                    // A decapitalized match is accepted only for a property descriptor; a plain
                    // field with that name is ignored.
                    if (!(found instanceof PropertyDescriptor)) {
                        found = null;
                    }
                }
                
                if (found == null)
                    throw new NoSuchFieldException("Don't know how to map " + "<" + name + ">" + " in " + targetClass);
                
            }
            
            // Exactly one of prop and field ends up non-null from here on.
            if (found instanceof PropertyDescriptor)
                prop = (PropertyDescriptor)found;
            else
                field = (Field)found;
                
                Class memberClass;
            if (prop == null) {
                memberClass = field.getType();
            } else {
                memberClass = prop.getPropertyType();
            }
            
            
            // If we have an array - get array class.
            List values = null;
            // For a repeating member, the member class becomes the component type so that the
            // chain picks a deserializer for a single item.
            if (isArray) {
                // The member must be declared as an array; otherwise getComponentType returns null
                // and the chain lookup gets null.
                memberClass = memberClass.getComponentType();
                // Created lazily; if it is still null after the loop, the struct had no repeating
                // members and is returned as is.
                if (arrays == null) {
                    arrays = new HashMap(11);
                }
                
                // Lists are keyed by descriptor or Field, so occurrences of the same member spread
                // across the content still land in one list.
                if (prop != null) {
                    values = (List)arrays.get(prop);
                    if (values == null) {
                        values = new ArrayList();
                        arrays.put(prop, values);
                    }
                } else {
                    values = (List)arrays.get(field);
                    if (values == null) {
                        values = new ArrayList();
                        arrays.put(field, values);
                    }
                }
                
            }
            
            
            // One chain per child, released right after the nested deserialize returns.
            DeserializationChain chain = context.getDeserializationChain(memberClass);
            XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
            
            // Taken from the pool and released after the nested call.
            Token currentToken = TokenPool.getToken();
            dataTokenizer.readToken(currentToken);
            
            // The context is positioned on the child construct, or on the pushed Member for array
            // items.
            Object member = deserializer.deserialize(dataTokenizer, currentToken, memberClass, context, chain);
            
            context.releaseDeserializationChain(chain);
            TokenPool.releaseToken(currentToken);
            
            
            // Array items are buffered, not written; the array is assigned after the loop.
            if (isArray) {
                context.leave(arrayState);
                
                if (member != null && member instanceof Reference) {
                    throw new UnsupportedOperationException("TODO : referencing items in array not yet supported in literal");
                }
                
                values.add(member);
            } else {
                // The member is not stored now. A MethodReference or FieldReference naming ret and
                // the setter or field is attached with setNextReference, so whatever resolves the
                // Reference can write into ret.
                if (member != null && member instanceof Reference) { // no , or one, reference from this structure 
                    Reference rMember = (Reference)member;
                    
                    if (prop != null) {
                        Method writeMethod = prop.getWriteMethod();
                        
                        if (writeMethod == null) {
                            throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
                        }
                        
                        // The reference records the schema type and memberClass along with the
                        // target object and the setter.
                        rMember.setNextReference(new MethodReference(rMember.getSchemaType(), ret, writeMethod, memberClass));
                    } else {
                        // The same write-back, but through direct field access.
                        rMember.setNextReference(new FieldReference(rMember.getSchemaType(), ret, field, memberClass));
                    }
                } else {
                    // Ordinary values are stored at once, through the setter if there is one,
                    // otherwise through the field.
                    if (prop != null) {
                        Method writeMethod = prop.getWriteMethod();
                        
                        if (writeMethod == null) {
                            throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
                        }
                        
                        writeMethod.invoke(ret, member);
                    } else {
                        setField(ret, field, member);
                    }
                }
            }
            
            
        }
        
        
        // Leaves the content model before building the arrays, which use only reflection and not
        // the context.
        context.leave(state);
        
        // No repeating members were seen, so every member has already been written.
        if (arrays == null) {
            return ret;
        } else {
            // Each collected list becomes an array of the member's component type. For example,
            // three <item> children for an int[] field give a list of three values, copied into an
            // int[3] by Array.set and then set on ret. A repeating member with no occurrences is
            // left untouched.
            Iterator iterator = arrays.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry e = (Map.Entry)iterator.next();
                
                Object key = e.getKey();
                List value = (List)e.getValue();
                
                int size = value.size();
                
                // Keys are either Field or PropertyDescriptor, matching how the lists were stored.
                if (key instanceof Field) {
                    Field field = (Field)key; 
                    
                    // Create array and set it into the struct
                    Class memberClass = field.getType();
                    memberClass = memberClass.getComponentType();
                    
                    // Sized to exactly the number of occurrences read.
                    Object arr = Array.newInstance(memberClass, size);
                    
                    for (int index = 0; index < size; index++) {
                        Array.set(arr, index, value.get(index));
                    }
                    
                    setField(ret, field, arr);
                    
                } else {
                    // Otherwise the key is a PropertyDescriptor and the array goes through its
                    // setter.
                    PropertyDescriptor prop = (PropertyDescriptor)key; 
                    
                    // Create array and set it into the struct
                    Class memberClass = prop.getPropertyType();
                    memberClass = memberClass.getComponentType();
                    
                    Object arr = Array.newInstance(memberClass, size);
                    
                    for (int index = 0; index < size; index++) {
                        Array.set(arr, index, value.get(index));
                    }
                    
                    // Checked again here because array members skipped the write-method check
                    // inside the loop.
                    Method writeMethod = prop.getWriteMethod();
                    
                    if (writeMethod == null) {
                        throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
                    }
                    
                    writeMethod.invoke(ret, arr);
                    
                }
                
                
            }
            
            return ret;
        }
    }
    
    
    
    
    
    /**
     * Chooses how to read an array from the maxOccurs of the current schema type. When maxOccurs
     * is at most 1 and not -1, each child element of the current element is read as one item and
     * the items are collected into an array. For any other value the type repeats as a whole, and
     * deserializeRepeatedSequence builds one component object per occurrence.
     */
    private Object deserializeArray(Tokenizer dataTokenizer, Class targetClass, DeserializationContext context) 
    throws MessageProcessingException, DuplicateAccessException, IOException, 
    TokenizerException, IntrospectionException, IllegalAccessException, 
    NoSuchFieldException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        
        // The choice depends on the schema type, not on the Java array type.
        Type typeToDeserialize = context.getCurrentConstructSchemaType();
        
        
        // For example, maxOccurs 1 takes this branch, while 5 or -1 goes to
        // deserializeRepeatedSequence.
        if (typeToDeserialize.getMaxOccurs() <= 1 && typeToDeserialize.getMaxOccurs() != -1) {
            // The state is left after all items have been read.
            SchemaContext.State state = context.enterCurrentMember();
            
            // Items are buffered because their count is known only after the end tag has been
            // reached.
            ArrayList values = new ArrayList();
            Class memberClass = targetClass;
            memberClass = memberClass.getComponentType();
            
            int tok;
            // Each start tag before the end tag is one array item.
            while ((tok = SerializationHelper.nextNonWhitespace(dataTokenizer)) != 3) {            
                // StartTag
                
                if (context.nextSchemaConstruct(dataTokenizer.getNamespace(), dataTokenizer.getLocalName()) == null) 
                    throw new MessageProcessingException("Unexpected input element {" + 
                    dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName() + " in " + typeToDeserialize.toIndentedString());
                
                
                SchemaContext.State arrayState = null;
                // Pushed for each item so that the nested deserializer sees that child's own type;
                // left again after the item is read.
                arrayState = context.putMember(new Member(context.getCurrentConstructName(), context.getCurrentConstructSchemaType()));
                
                
                DeserializationChain chain = context.getDeserializationChain(memberClass);
                XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
                
                Token currentToken = TokenPool.getToken();
                dataTokenizer.readToken(currentToken);
                
                // Decoded as the component type, so nested arrays recurse through deserialize.
                Object member = deserializer.deserialize(dataTokenizer, currentToken, memberClass, context, chain);
                
                context.releaseDeserializationChain(chain);
                TokenPool.releaseToken(currentToken);
                
                
                // Left before the next item so that each child is matched in the same scope.
                context.leave(arrayState);
                
                if (member != null && member instanceof Reference) {
                    throw new UnsupportedOperationException("TODO : referencing items in array not yet supported in literal");
                }
                
                values.add(member);
            }
            
            // Must be left after the loop to balance enterCurrentMember.
            context.leave(state);
            
            // A wrapper with no children gives a zero-length array.
            int size = values.size();
            
            // Array.set unwraps boxed items when the component type is primitive.
            Object arr = Array.newInstance(memberClass, size);
            
            for (int index = 0; index < size; index++) {
                Array.set(arr, index, values.get(index));
            }
            
            return arr;
        } else {
            // The repeating case builds one component per occurrence.
            return deserializeRepeatedSequence(dataTokenizer, targetClass, context);
        }
    }
    
    
    
    
    
    
    /**
     * The current type repeats as a whole, and each occurrence's children map to members of the
     * array's component class. The children of all occurrences are read in one pass up to the end
     * tag, each appended to a list for its member. The lists are then transposed: element k of the
     * result is a new component whose member j gets the k-th entry of list j. For example,
     * children a=1, b=x, a=2, b=y give lists a:[1,2] and b:[x,y], and two components {1,x} and
     * {2,y}.
     */
    private Object deserializeRepeatedSequence(Tokenizer dataTokenizer, Class targetClass, DeserializationContext context) 
    throws MessageProcessingException, IntrospectionException, DuplicateAccessException, IOException, TokenizerException, NoSuchFieldException, IllegalAccessException, InstantiationException, InvocationTargetException {
        
        int tok;
        Map arrays = null;
        // The members belong to each item, so names are resolved against the component class, not
        // the array class.
        Class arrayMemberClass = targetClass.getComponentType();
        
        // Entered once for all occurrences; left after the loop.
        SchemaContext.State arrayState = context.enterCurrentMember();
        
        // Fetched once before the loop because the component class is the same for every child.
        Map props = WaspSerializationHelper.getProperties(arrayMemberClass);
        
        // Stops at the end tag of the enclosing element.
        while ((tok = SerializationHelper.nextNonWhitespace(dataTokenizer)) != 3) {
            
            
            // Unmatched children abort the read, naming the element and the current construct.
            if (context.nextSchemaConstruct(dataTokenizer.getNamespace(), dataTokenizer.getLocalName()) == null) 
                throw new MessageProcessingException("Unexpected input element {" + 
                dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName() + context.getCurrentSchemaConstruct());
            
            
            String name = WaspSerializationHelper.getConstructJavaMemberName(context.getCurrentSchemaConstruct());
            Object found = props.get(name);
            PropertyDescriptor prop = null;
            Field field = null;
            
            if (found == null) {
                // will throw exception if not found
                
                // try java.name mapping
                found = props.get(WaspSerializationHelper.mapElementName(name));
                
                // try decapitalized name mapping
                if (found == null) {
                    // As in deserializeStructure, a decapitalized match counts only for a property
                    // descriptor.
                    found = props.get(WaspSerializationHelper.decapitalizeName(name));
                    if (!(found instanceof PropertyDescriptor)) {
                        found = null;
                    }
                }
                
                if (found == null)
                    throw new NoSuchFieldException("Don't know how to map " + "<" + name + ">" + " in " + targetClass);
                
            }
            
            if (found instanceof PropertyDescriptor)
                prop = (PropertyDescriptor)found;
            else
                field = (Field)found;
                
                Class memberClass;
            if (prop == null) {
                memberClass = field.getType();
            } else {
                memberClass = prop.getPropertyType();
            }
            
            
            // collect the values of each member separately
            List values = null;
            
            // Created on the first child; if there are no children it stays null and a zero-length
            // array is returned.
            if (arrays == null) {
                arrays = new HashMap(11);
            }
            
            // One list per member, filled in document order, so the k-th entry of each list
            // belongs to the k-th occurrence.
            if (prop != null) {
                values = (List)arrays.get(prop);
                if (values == null) {
                    values = new ArrayList();
                    arrays.put(prop, values);
                }
            } else {
                values = (List)arrays.get(field);
                if (values == null) {
                    values = new ArrayList();
                    arrays.put(field, values);
                }
            }
            
            
            
            // The member class is used as is here, without taking a component type.
            DeserializationChain chain = context.getDeserializationChain(memberClass);
            XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
            
            Token currentToken = TokenPool.getToken();
            dataTokenizer.readToken(currentToken);
            
            Object member = deserializer.deserialize(dataTokenizer, currentToken, memberClass, context, chain);
            
            context.releaseDeserializationChain(chain);
            TokenPool.releaseToken(currentToken);
            
            // Unlike deserializeStructure, any result, including a Reference, is appended without
            // a check.
            values.add(member);
            
            
        }
        
        
        // Balances enterCurrentMember before the transposition, which no longer uses the context.
        context.leave(arrayState);
        
        // An element with no children yields an empty array of the component type.
        if (arrays == null) {
            return Array.newInstance(arrayMemberClass, 0);
        } else {
            // Parallel arrays indexed by member position; at each position exactly one of
            // arrayFields and arrayMethods is set.
            ArrayList[] innerArrays = new ArrayList[arrays.size()];
            Field[] arrayFields = new Field[arrays.size()];
            Method[] arrayMethods = new Method[arrays.size()];
            // Counts members processed so far and serves as the index into the parallel arrays.
            int classComponentCount = 0;
            // Taken from the first list; every later list must have the same length.
            int listSize = 0;
            
            Iterator iterator = arrays.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry e = (Map.Entry)iterator.next();
                
                Object key = e.getKey();
                ArrayList value = (ArrayList)e.getValue();
                
                int size = value.size();
                
                // For example, lists a:[1,2] and b:[x] fail here because 1 differs from 2.
                if (classComponentCount > 0) {
                    if (size != listSize) {
                        throw new MessageProcessingException("Repeated sequence must have all elemens present.");
                    }
                } else {
                    // The first member fixes the number of occurrences.
                    listSize = size;
                }
                
                // The list and its writer share the same index.
                innerArrays[classComponentCount] = value;
                
                if (key instanceof Field) {
                    
                    Field field = (Field)key; 
                    
                    arrayFields[classComponentCount] = field;
                    
                } else {
                    PropertyDescriptor prop = (PropertyDescriptor)key;
                    
                    // Properties without a setter are rejected before any component is built.
                    arrayMethods[classComponentCount] = prop.getWriteMethod();
                    
                    if (arrayMethods[classComponentCount] == null) {
                        throw new MessageProcessingException("No write method for property: " + prop.getName() + " in " + arrayMemberClass);
                    }
                    
                    
                    
                }
                // Advanced only after all checks for this member have passed.
                classComponentCount++;
            }
            
            // One component per occurrence.
            Object ret = Array.newInstance(arrayMemberClass, listSize);
            
            // Row k gathers the k-th value of every member list.
            for (int k = 0; k < listSize; k++) {
                // Created through Class.newInstance, which needs an accessible no-arg constructor;
                // unlike allocate, the private-fields setting is not consulted.
                Object component = arrayMemberClass.newInstance();
                
                // The component is placed in the array first and filled in afterwards, which works
                // because the array holds the reference.
                Array.set(ret, k, component);
                
                // Members are written in the map's iteration order, which HashMap leaves
                // unspecified.
                for (int j = 0; j < classComponentCount; j++) {
                    if (arrayFields[j] != null) {
                        setField(component, arrayFields[j], innerArrays[j].get(k));
                    } else {
                        arrayMethods[j].invoke(component, new Object[] { innerArrays[j].get(k)});
                    }
                }
            }
            return ret;
        }
    }
    
    /**
     * When private-field serialization is enabled, the declared no-arg constructor is used, made
     * accessible for the call, and its previous flag is restored. Otherwise Class.newInstance is
     * used, which needs an accessible no-arg constructor.
     */
    private Object allocate(Class deserializedClass) throws IllegalAccessException, 
    InstantiationException, NoSuchMethodException, InvocationTargetException {
        
        // Checked on every call, so a change to the setting affects the very next allocation.
        if (WaspSerializationHelper.serializePrivateFields()) {
            // get the no-arg constructor 
            Constructor ctor = deserializedClass.getDeclaredConstructor(noParams);
            
            // enable access on it
            boolean accessible = ctor.isAccessible();
            // Makes a private or package-private constructor callable for this one invocation.
            ctor.setAccessible(true);
            Object ret = ctor.newInstance(noParams);
            // Puts back the flag read before the call, so shared Constructor state is unchanged
            // afterwards.
            ctor.setAccessible(accessible);
            return ret;
            
            
        } else {
            // Any exception thrown by the constructor propagates unchanged through
            // Class.newInstance.
            return deserializedClass.newInstance();
        }
    }
    
    /**
     * Writes value into field on data. A type mismatch, such as a String going into an int field,
     * makes Field.set throw IllegalArgumentException, which is rewrapped with the field and the
     * value's class. Static, so it uses no instance state.
     */
    private static void setField(Object data, Field field, Object value) throws IllegalAccessException, MessageProcessingException {
        try {
            // Uses the same setting as allocate, so private members are reachable exactly when
            // private constructors are.
            if (WaspSerializationHelper.serializePrivateFields()) {
                
                boolean accessible = field.isAccessible();
                field.setAccessible(true);
                field.set(data, value);
                // Restores the flag read earlier, leaving the Field as it was found.
                field.setAccessible(accessible);
            } else {
                field.set(data, value);
            }
        } catch (IllegalArgumentException iae) {
            throw new MessageProcessingException("Error setting field " + field + " to " + (value != null ? value.getClass().getName() : "<null>") + " : " + iae.getMessage(), iae);
        }
    }
    
    /**
     * The same string is passed to getNextDeserializerAs throughout this class, so chains are
     * asked for deserializers of this mechanism.
     */
    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }    
    
    /**
     * No configuration is read, so this call has no effect.
     */
    public void init(Configurable conf) {
    }

}
