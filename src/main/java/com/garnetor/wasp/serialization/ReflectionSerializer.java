/*
 * Serializes a Java object according to the schema type of the context's current member. It writes
 * tokens to an EncodingTokenWriter and reads structure members through bean read methods or
 * reflected fields. grabReferencesViaSchema walks the same object graph and registers references
 * with the context. serializeViaSchema writes each value and asks the context for that object's
 * multiref id. Sequence and all types are rewritten as structure or array members, pushed onto the
 * context, and then serialize or grabReferences is called again on the same data. On the normal
 * path every enterCurrentMember or putMember is matched by a leave that restores the context
 * state.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaHolder;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * This is a reflection based serializer. This can be used as Java object
 * serializer. Beware, this serializer does NOT serialize collections (java.util.Collection). 
 * You should write a serializer for collections or use another Java serializer
 * e.g. BeanSerializer.
 */
public class ReflectionSerializer implements Serializer {

    /**
     * {@inheritDoc}
     */
    public String getMechanismType() {
        // The chain compares mechanism types with ==, so returning this constant lets
        // SerializationChainImpl.getNextSerializer hand this serializer out directly.
        return Serializer.MECHANISM_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos, SerializationContext context, SerializationChain chain) throws MessageCreatingException {
        // Delegates entirely to serializeViaSchema; the chain is only passed on to the recursive
        // serialize calls made for sequence and all types.
        serializeViaSchema(dataWriter, data, arrayPos, context, chain);
    }

    /**
     * {@inheritDoc}
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException {
        grabReferencesViaSchema(data, context, chain);
    }

    /**
     * Attempt to perform serialization using serialization XML schema.
     */
    protected void serializeViaSchema(EncodingTokenWriter dataWriter, Object data, int[] arrayPos, SerializationContext context, SerializationChain chain) throws MessageCreatingException {
        try {
            Member member = context.getCurrentMember();
            // The id is looked up for this exact object and passed to whichever write call starts
            // this member's output.
            String idString = context.getMultirefId(data);
            Type type = member.getType();
            // A SerializationException thrown here passes through the outer catch unchanged rather
            // than being wrapped again.
            if (type == null)
                throw new SerializationException("Can not serialize unknown type of member " + member);
            switch (type.getKind()) {
                case Type.SIMPLE:
                case Type.ENUMERATION:
                    // Check if QNames have been used instead of other literal types.
                    if (data instanceof QName)
                        dataWriter.writeQName(member.getName(), type.getName(), (QName) data, arrayPos, idString);
                    else
                        dataWriter.writePrimitive(member.getName(), type.getName(), PrimitiveTypeAccessor.writePrimitiveObject(data), arrayPos, idString);
                    break;
                case Type.STRUCTURE:
                    dataWriter.writeStructureStart(member.getName(), type.getName(), arrayPos, idString);
                    // Values in this map are either PropertyDescriptor or Field objects, as the
                    // cast below relies on.
                    Map props = WaspSerializationHelper.getProperties(data.getClass());
                    // Makes the structure's subconstructs current; the returned state is restored
                    // after the loop so the caller sees its own member again.
                    SchemaContext.State state = context.enterCurrentMember();
                    // The loop has no update clause: the next child member is the value returned
                    // by SerializationHelper.serialize at the end of each pass, and the loop ends
                    // when that returns null.
                    for (Member childMember = context.nextMember(); childMember != null;) {
                        String mName = WaspSerializationHelper.getConstructJavaMemberName(childMember);
                        // Lookup order is the construct's Java member name, then the mapped
                        // element name, then the decapitalized name; the first non-null hit wins.
                        Object m = props.get(mName);
                        if (m == null) {
                            m = props.get(WaspSerializationHelper.mapElementName(mName));
                            if (m == null) {
                                m = props.get(WaspSerializationHelper.decapitalizeName(mName));
                                // A match found only through the decapitalized name is accepted
                                // only if it is a bean property, so a field with that name is
                                // rejected.
                                if (!(m instanceof PropertyDescriptor))
                                    m = null;
                            }
                            if (m == null)
                                throw new SerializationException("Member " + childMember + " not found within " + data.getClass());
                        }
                        Object memberObject;
                        if (m instanceof PropertyDescriptor) {
                            PropertyDescriptor pd = (PropertyDescriptor) m;
                            Method rm = pd.getReadMethod();
                            // A property with no getter cannot be read, so serialization stops
                            // with an error naming the member and class.
                            if (rm == null)
                                throw new SerializationException("Don't have access to a read method for property " + childMember + " in " + data.getClass());
                            // Exceptions thrown by the getter reach the generic catch at the end
                            // and are wrapped in a SerializationException.
                            memberObject = rm.invoke(data);
                        } else
                            memberObject = WaspSerializationHelper.getField(data, (Field) m);
                        // Structure members are written with a null arrayPos because they are not
                        // array positions.
                        childMember = SerializationHelper.serialize(dataWriter, memberObject, null, context);
                    }
                    context.leave(state);
                    dataWriter.writeStructureEnd();
                    break;
                case Type.ARRAY:
                    // Each dimension's size is taken from the first element at that level. For an
                    // int[2][3] the loop gives size[0]=2, moves to data[0], then gives size[1]=3.
                    // An empty or null level sets that size and every deeper size to 0, so new
                    // int[0][5] gives {0,0}.
                    int dims = context.getCurrentMember().getType().getDimensions();
                    state = context.enterCurrentMember();
                    Member arrayMember = context.nextMember();
                    int[] size = new int[dims];
                    Object element = data;
                    for (int i = 0; i < dims; i++) {
                        if (element == null)
                            size[i] = 0;
                        else
                            size[i] = Array.getLength(element);
                        // XXX Non-Uniform array should probably throw an
                        // Exception
                        // or always behave this way?? Same must be done in the
                        // grabReferences??
                        if (element != null && Array.getLength(element) != 0)
                            element = Array.get(element, 0);
                        else
                            element = null;
                    }
                    // The array member is the item subconstruct selected by nextMember; its type
                    // name becomes the array's item type in the output.
                    Type arrayMemberType = arrayMember.getType();
                    if (arrayMemberType != null) {
                        dataWriter.writeArrayStart(member.getName(), arrayMemberType.getName(), size, arrayPos, idString);
                        // The state is left before writeArray because writeArray enters the
                        // current array member again for every element.
                        context.leave(state);
                        // Rows are indexed using the first row's length. A shorter row makes
                        // Array.get throw, which writeArray reports as a mismatch; extra elements
                        // in a longer row are not written.
                        writeArray(dataWriter, data, size, 0, context);
                        dataWriter.writeArrayEnd();
                    } else
                        throw new SerializationException("Can not serialize arrays of unknown type");
                    break;
                case Type.SEQUENCE:
                    if (XMLSchemaUtil.isArray(type)) {
                        // Try to be smart and handle Java arrays
                        Member newMember = createArrayMember(member.getName(), type, context.getSchema());
                        state = context.putMember(newMember);
                        serialize(dataWriter, data, arrayPos, context, chain);
                        context.leave(state);
                    } else {
                        // The type is cloned so that switching its kind to STRUCTURE does not
                        // change the schema's shared type; the recursive call then uses the
                        // STRUCTURE branch.
                        Type clonedType = (Type) type.clone();
                        clonedType.setKind(Type.STRUCTURE);
                        Member newMember = new Member(member.getName(), clonedType);
                        state = context.putMember(newMember);
                        serialize(dataWriter, data, arrayPos, context, chain);
                        context.leave(state);
                    }
                    break;
                case Type.ALL:
                    // Can be any type..
                    Type clonedType = (Type) type.clone();
                    clonedType.setKind(Type.STRUCTURE);
                    Member newMember = new Member(member.getName(), clonedType);
                    state = context.putMember(newMember);
                    serialize(dataWriter, data, arrayPos, context, chain);
                    context.leave(state);
                    break;
                default:
                    throw new SerializationException("Serialization of " + type.toString() + " not supported");
            }
        } catch (SerializationException e) {
            // Already-specific errors are rethrown as they are, while every other exception,
            // including reflection failures, is wrapped once.
            throw e;
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Serialize multidimensional Java arrays.
     */
    private void writeArray(EncodingTokenWriter dataWriter, Object data, int[] size, int dimension, SerializationContext context) throws MessageCreatingException {
        // Recurses one level per dimension. With size {2,3}, dimension 0 loops over the two rows
        // and calls dimension 1 on each row, which writes three items per row, six in total in
        // row-major order.
        try {
            int length = size.length;
            if (dimension == length - 1) {
                for (int i = 0; i < size[dimension]; i++) {
                    Object toSerialize = Array.get(data, i);
                    // Entering the current array member and calling nextMember makes the item
                    // subconstruct current for this element; leaving afterwards resets it so the
                    // next element starts from the array member again.
                    SchemaContext.State state = context.enterCurrentMember();
                    context.nextMember();
                    SerializationHelper.serialize(dataWriter, toSerialize, null, context);
                    context.leave(state);
                }
            } else {
                for (int i = 0; i < size[dimension]; i++) {
                    writeArray(dataWriter, Array.get(data, i), size, dimension + 1, context);
                }
            }
        } catch (ArrayIndexOutOfBoundsException outOfBounds) {
            // This is reached when a sub-array is shorter than the size measured from the first
            // sub-array.
            throw new MessageCreatingException("All array dimensions must match prescribed size, i.e all arrays in array ([][]) must have the same size.", outOfBounds);
        } catch (MessageProcessingException e) {
            // This should not happen, this happens only during
            // deserialization.
            throw new MessageCreatingException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void init(Configurable config) {
    }

    /**
     * Attempt to grab references using serialization schema.
     */
    protected void grabReferencesViaSchema(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException {
        // The type is read with getCurrentConstructSchemaType, not from the member as in
        // serializeViaSchema.
        try {
            Type type = context.getCurrentConstructSchemaType();
            if (type == null)
                throw new SerializationException("Can not serialize unknown type of member " + context.getCurrentMember());
            switch (type.getKind()) {
                case Type.SIMPLE:
                case Type.ENUMERATION:
                    // Values of Java literal types are not registered; other simple or enumeration
                    // values, such as QNames, are registered with their type.
                    if (!PrimitiveTypeAccessor.isJavaLiteralType(data.getClass()))
                        context.registerReference(data, type);
                    break;
                case Type.STRUCTURE:
                    // Members are visited only when this object is registered for the first time,
                    // so an object reached twice is walked once.
                    if (context.registerReference(data, type) == null) {
                        // The value does not exist elsewhere, continue with
                        // grabing members.
                        Map props = WaspSerializationHelper.getProperties(data.getClass());
                        SchemaContext.State state = context.enterCurrentMember();
                        // Here the loop advances through context.getCurrentMember() after each
                        // grab, and members are matched by their name's local part rather than by
                        // getConstructJavaMemberName.
                        for (Member childMember = context.nextMember(); childMember != null; childMember = context.getCurrentMember()) {
                            Object m = props.get(childMember.getName().getLocalPart());
                            if (m == null) {
                                m = props.get(WaspSerializationHelper.mapElementName(childMember.getName().getLocalPart()));
                                if (m == null) {
                                    m = props.get(WaspSerializationHelper.decapitalizeName(childMember.getName().getLocalPart()));
                                    if (!(m instanceof PropertyDescriptor))
                                        m = null;
                                }
                                if (m == null)
                                    throw new SerializationException("Member " + childMember + " not found in " + data.getClass());
                            }
                            Object memberObject;
                            if (m instanceof PropertyDescriptor) {
                                PropertyDescriptor pd = (PropertyDescriptor) m;
                                Method rm = pd.getReadMethod();
                                if (rm == null)
                                    throw new SerializationException("Don't have access to a read method for property " + childMember + " in " + data.getClass());
                                memberObject = rm.invoke(data);
                            } else
                                memberObject = WaspSerializationHelper.getField(data, (Field) m);
                            SerializationHelper.grabReferences(memberObject, context);
                        }
                        context.leave(state);
                    }
                    break;
                case Type.ARRAY:
                    // Only the first registration of an array walks its elements; a data object
                    // that is not a Java array is rejected.
                    if (context.registerReference(data, type) == null) {
                        // Now handle arrays
                        if (data.getClass().isArray()) {
                            // The dimension count from the schema type controls how deep grabArray
                            // recurses before visiting elements.
                            grabArray(data, context, type.getDimensions());
                        } else {
                            // This is different class - throw exception
                            throw new MessageCreatingException("Class " + data.getClass() + " is not an array");
                        }
                    }
                    break;
                case Type.SEQUENCE:
                    if (XMLSchemaUtil.isArray(type)) {
                        // The synthetic member takes its name from getCurrentConstructName,
                        // because this pass has no member object at hand.
                        Member newMember = createArrayMember(context.getCurrentConstructName(), type, context.getSchema());
                        SchemaContext.State state = context.putMember(newMember);
                        grabReferences(data, context, chain);
                        context.leave(state);
                    } else {
                        Type clonedType = (Type) type.clone();
                        clonedType.setKind(Type.STRUCTURE);
                        Member newMember = new Member(context.getCurrentConstructName(), clonedType);
                        SchemaContext.State state = context.putMember(newMember);
                        grabReferences(data, context, chain);
                        context.leave(state);
                    }
                    break;
                case Type.ALL:
                    // Can be any type..
                    Type clonedType = (Type) type.clone();
                    clonedType.setKind(Type.STRUCTURE);
                    Member newMember = new Member(context.getCurrentConstructName(), clonedType);
                    SchemaContext.State state = context.putMember(newMember);
                    grabReferences(data, context, chain);
                    context.leave(state);
                    break;
                default:
                    // The unsupported type is described with toIndentedString at indent 0 and an
                    // empty visited set.
                    throw new SerializationException("Serialization of " + type.toIndentedString(0, new HashSet()) + " not supported");
            }
        } catch (SerializationException e) {
            throw e;
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Construct array member for Java arrays.
     */
    private Member createArrayMember(QName name, Type type, SchemaHolder schema) throws SchemaException {
        // The type is cloned so that the schema's own type keeps its kind. The member shares the
        // clone, so the changes made after the member is built still apply to it.
        Type t = (Type) type.clone();
        Member m = new Member(name, t);
        t.setKind(Type.ARRAY);
        t.setDimensions(XMLSchemaUtil.getArrayDimensions(schema, type));
        Type ltype = XMLSchemaUtil.getArrayMemberType(schema, type);
        // The single subconstruct is an element named "item" with no namespace, typed by the array
        // member type the schema declares.
        t.setSubconstructs(new Member[] { new Member(new QName(null, "item"), ltype) });
        return m;
    }

    /**
     * Grab references for arrays.
     */
    private void grabArray(Object data, SerializationContext context, int dimensions) throws MessageCreatingException {
        // Lengths are read from each sub-array itself, unlike writeArray, so arrays with rows of
        // different lengths are walked in full.
        int length = Array.getLength(data);
        if (dimensions == 1) {
            // Check the last dimension
            SchemaContext.State state;
            for (int i = 0; i < length; i++) {
                // At the last dimension each element is grabbed as the array's item member, using
                // the same enter, nextMember, leave steps as writeArray.
                state = context.enterCurrentMember();
                context.nextMember();
                SerializationHelper.grabReferences(Array.get(data, i), context);
                context.leave(state);
            }
        } else {
            // Go deeper
            int subDim = dimensions - 1;
            for (int i = 0; i < length; i++) {
                grabArray(Array.get(data, i), context, subDim);
            }
        }
    }
}
