/*
 * Writes Java objects as XML, guided by the schema construct that the SerializationContext
 * currently points at. serialize picks a path from the construct kind: attributes become text
 * through PrimitiveTypeAccessor, members become elements (nil, array or structure), and types
 * write only their content. Structures, arrays and attributes recurse the same way for each child
 * value: push a construct onto the context, fetch the serialization chain for the value's class,
 * call its "ixretia:xmlser/1.0" serializer, release the chain, then leave the pushed state. Member
 * values are read from the object through the property map of its class, by read method or by
 * field.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.DuplicateAccessException;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationException;
import com.garnetor.wasp.serialization.WaspSerializationHelper;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Serializes to XML.
 */
public class XMLReflectionSerializer implements XMLSerializer {

    /**
     * Array members whose type has this name are written as one element holding the whole encoded
     * array as text, not as repeated items.
     */
    private static QName BASE64_BINARY=new QName("http://www.w3.org/2001/XMLSchema","base64Binary");
    
	/**
	 * The construct kind, name and schema type are all read from the context, so the caller must
	 * have pushed the right construct first. A null attribute value writes nothing at all.
	 */
	public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
		try {
			SchemaConstruct.ConstructType mtp=context.getCurrentConstructType();
			Type type=context.getCurrentConstructSchemaType();
			if (mtp == SchemaConstruct.ConstructType.ATTRIBUTE) {
				if (data != null) {
					String toWrite=null;
					// 20 = enumerated simple type, 17 = list simple type
					if (type.getKind() == Type.ENUMERATION) {
					    // A value that is itself primitive is written as is; otherwise its "value"
					    // member is read, and getValue gives null on any failure, which ends in
					    // the exception below.
					    Object value=PrimitiveTypeAccessor.getPrimitiveType(data.getClass()) != null ? data : getValue(data);
					    toWrite=value != null ? PrimitiveTypeAccessor.writePrimitiveObject(value) : null;
					} else if (type.getKind() == Type.SIMPLE_LIST)
						toWrite = getListValue(data);
					else
					    toWrite=PrimitiveTypeAccessor.writePrimitiveObject(data);
					// A null text means PrimitiveTypeAccessor had no mapping for the value, so the
					// attribute cannot be written.
					if (toWrite!=null) {
						QName name=context.getCurrentConstructName();
						dataWriter.writeAttribute(name.getNamespaceURI(),name.getLocalPart(),toWrite);
					} else {
						throw new MessageCreatingException("No mapping for "+data+" into an attribute");
					}
				}
			} else if (mtp == SchemaConstruct.ConstructType.MEMBER) {
				
				// A null member becomes an empty element carrying xsi:nil="true", with no xsi:type
				// and no attributes.
				if (data == null) {
					writeNil(dataWriter,context.getCurrentConstructName());
					return;
				}
				
				if (data.getClass().isArray())
					writeArray(dataWriter,data,context,next);
				else
					writeStructure(dataWriter,data,context,next);
	        } else if (mtp == SchemaConstruct.ConstructType.TYPE) {
				if (data.getClass().isArray()) writeArrayContent(dataWriter,data,context,next);
				else writeStructureContent(dataWriter,data,context,next);
			} else throw new MessageCreatingException("Can not serialize "+(data != null ? data.getClass().toString() : "<null>"));
		} catch (IOException e) {
		    // Writer I/O failures reach callers only as MessageCreatingException.
		    throw new MessageCreatingException(e);
		}
	}
	
	private void writeNil(TokenWriter dataWriter, QName elementName) throws MessageCreatingException, IOException {
		dataWriter.enter(elementName.getNamespaceURI(),elementName.getLocalPart());
		dataWriter.writeAttribute(Constants.XSI_NIL_QNAME.getNamespaceURI(),Constants.XSI_NIL_QNAME.getLocalPart(),"true");
		dataWriter.leave();
	}
	
	/**
	 * A member that can occur at most once gets one wrapping element around the items; a member
	 * with a larger or unbounded (-1) maxOccurs writes each item as its own sibling element
	 * through writeArrayContent, so int[]{1,2} with maxOccurs -1 yields two elements of the
	 * member's name.
	 */
	private void writeArray(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException, IOException {
		Member member=(Member)context.getCurrentSchemaConstruct();
		// -1 stands for an unbounded maxOccurs
		if (member.getMaxOccurs() <= 1 && member.getMaxOccurs() != -1) {
			QName typeName=member.getType().getName();
			if (typeName != null && typeName.equals(BASE64_BINARY)) {
				dataWriter.enter(member.getName().getNamespaceURI(),member.getName().getLocalPart());
				dataWriter.writeAttribute(Constants.XSI_TYPE_QNAME.getNamespaceURI(),Constants.XSI_TYPE_QNAME.getLocalPart(),dataWriter.getPrefixForNamespace(typeName.getNamespaceURI())+":"+typeName.getLocalPart());
				// The whole array object, for example a byte array, is turned into one text value;
				// a null result means the array class has no primitive mapping.
				String toWrite=PrimitiveTypeAccessor.writePrimitiveObject(data);
		        if (toWrite == null) throw new MessageCreatingException("not a supported primitive type : "+data.getClass());
		        dataWriter.writeContent(toWrite);
				dataWriter.leave();
			} else {
				QName elementName=member.getName();
				dataWriter.enter(elementName.getNamespaceURI(),elementName.getLocalPart());
				if (typeName != null)
   				    dataWriter.writeAttribute(Constants.XSI_TYPE_QNAME.getNamespaceURI(),Constants.XSI_TYPE_QNAME.getLocalPart(),dataWriter.getPrefixForNamespace(typeName.getNamespaceURI())+":"+typeName.getLocalPart());
				Type t=member.getType();
				// Inside the wrapper, a non-repeating type must have exactly one subconstruct,
				// which becomes the current construct for the items; a repeating type writes each
				// item as an occurrence of the type itself.
				if (t.getMaxOccurs() <= 1 && t.getMaxOccurs() != -1) {
					if (t.getSubconstructs() != null && t.getSubconstructs().length == 1) {
						SchemaContext.State state = context.putSchemaConstruct(t.getSubconstructs()[0]);
						writeArrayContent(dataWriter,data,context,next);
						context.leave(state);
					} else throw new MessageCreatingException("Do not know how to serialize array to "+member.toIndentedString(0,new HashSet()));
				} else writeRepeatedSequence(dataWriter,data,context,next);
				dataWriter.leave();
			}
		} else writeArrayContent(dataWriter,data,context,next);
	}
	
	/**
	 * The current type is cloned with maxOccurs 1 so that each item is written as a single
	 * occurrence, leaving the shared schema type unchanged. The clone is pushed and left once per
	 * item.
	 */
	private void writeRepeatedSequence(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
		Type currentType = context.getCurrentConstructSchemaType();
		Type memberType = (Type)currentType.clone();
		memberType.setMaxOccurs(1);
		for (int i=0; i < Array.getLength(data); i++) {
			Object o=Array.get(data,i);
			SchemaContext.State state = context.putSchemaConstruct(memberType);
			Class c;
			if (o != null) c=o.getClass();
			else c = (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;
			SerializationChain chain = context.getSerializationChain(c);
			XMLSerializer schemaConstructSerializer = (XMLSerializer)chain.getNextSerializerAs("ixretia:xmlser/1.0");
			schemaConstructSerializer.serialize(dataWriter,o,context,chain);
			context.releaseSerializationChain(chain);
			context.leave(state);
		}
	}
	
	/**
	 * Only member constructs are handled. One member with the current name and type is pushed for
	 * the whole loop, so every item is written under that same element name, and the state is left
	 * only after the last item.
	 */
	private void writeArrayContent(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException, IOException {
		Type type=context.getCurrentConstructSchemaType();
		SchemaConstruct.ConstructType mtp=context.getCurrentConstructType();
		if (mtp == SchemaConstruct.ConstructType.MEMBER) {
			QName name=context.getCurrentConstructName();
			SchemaContext.State state = context.putSchemaConstruct(new Member(name,type));
			for (int i=0; i < Array.getLength(data); i++) {
	    	    Object toSerialize=Array.get(data,i);
	    	    Class c;
	    	    if (toSerialize != null) c=toSerialize.getClass();
	    	    else c = (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;

				SerializationChain chain = context.getSerializationChain(c);
				XMLSerializer itemSerializer =(XMLSerializer)chain.getNextSerializerAs("ixretia:xmlser/1.0");
				itemSerializer.serialize(dataWriter,toSerialize,context,chain);
				context.releaseSerializationChain(chain);
			}
			context.leave(state);
		} else throw new UnsupportedOperationException("todo");
	}

	/**
	 * Attributes declared directly on the type are written before those reached through its
	 * attribute groups.
	 */
	private void writeAttributes(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next, Type type) throws MessageCreatingException, IOException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException {
		writeAttributes(dataWriter,data,context,next,type.getAttributes());
		writeAttributeGroups(dataWriter,data,context,next,type.getAttributeGroups());
	}
	
    /**
     * Nested groups are walked depth-first, each group's own attributes before its subgroups; a
     * null array ends that branch.
     */
    private void writeAttributeGroups(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next, AttributeGroup[] attributeGroups) throws MessageCreatingException, IOException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException{
        if(attributeGroups == null){
            return ;
        }
        for (int i = 0; i < attributeGroups.length; i++) {
            writeAttributes(dataWriter,data,context,next,attributeGroups[i].getAttributes());
            writeAttributeGroups(dataWriter,data,context,next,attributeGroups[i].getAttributeGroups());
        }
    }
    
	/**
	 * The property map of the object's class is looked up once per call and shared by all
	 * attributes. When an attribute has no Java member name, the whole object is handed to the
	 * attribute serializer as its value.
	 */
	private void writeAttributes(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next, Attribute[] attributes) throws MessageCreatingException, IOException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException {
		if (attributes == null) return;
		Map props=WaspSerializationHelper.getProperties(data.getClass());
		for (int i=0; i < attributes.length; i++) {
			SchemaContext.State state = context.putSchemaConstruct(attributes[i]);
			String javaName=WaspSerializationHelper.getConstructJavaMemberName(context.getCurrentSchemaConstruct());
			Object toSerialize=data;
            if (javaName != null) {
				toSerialize=getSerializedObject(data,props,javaName);
			}
		    Class c;
		    if (toSerialize != null) c=toSerialize.getClass();
		    else c = (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;
		    SerializationChain chain = context.getSerializationChain(c);
			XMLSerializer attrSerializer=(XMLSerializer)chain.getNextSerializerAs("ixretia:xmlser/1.0");
			attrSerializer.serialize(dataWriter,toSerialize,context,chain);
			context.releaseSerializationChain(chain);
			context.leave(state);
		}
	}
	
	/**
	 * The element is opened, given xsi:type when its type is named, and given its attributes
	 * before any content, since attributes must precede the text or child elements; the matching
	 * leave is at the end of the try block.
	 */
	private void writeStructure(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException, IOException {
		try {
			QName elementName=context.getCurrentConstructName();
			Type elementType=context.getCurrentConstructSchemaType();
            dataWriter.enter(elementName.getNamespaceURI(),elementName.getLocalPart());
            QName typeQName=elementType.getName();
            if (typeQName!=null)
                dataWriter.writeAttribute(Constants.XSI_TYPE_QNAME.getNamespaceURI(),Constants.XSI_TYPE_QNAME.getLocalPart(),dataWriter.getPrefixForNamespace(typeQName.getNamespaceURI())+":"+typeQName.getLocalPart());
            writeAttributes(dataWriter,data,context,next,elementType);
			// Kinds with bit 0x10 set take the text branch; the SIMPLE_LIST and ENUMERATION checks
			// below are reached only inside it.
			if ((elementType.getKind() & 0x10) != 0 ) {
			    //Simple types
			    String toWrite=null;
				if (elementType.getKind() == Type.SIMPLE_LIST) {
					toWrite=getListValue(data);
				} else {
					// A data object that is not primitive is treated as a wrapper: its "value"
					// member supplies the text.
					QName ptype = PrimitiveTypeAccessor.getPrimitiveType(data.getClass());				
					if (ptype==null) {
						Object dataValue=getValue(data);
						if (dataValue==null) {
							// With no wrapped value, an enumeration instance is matched against
							// its class's public static final fields, and the field name is
							// converted to the XML value by the type's SimpleTypeEnumExtension.
							// Any other simple type is marked nil instead.
							if (elementType.getKind()==Type.ENUMERATION) {
							    toWrite=getEnumValue(data);
								SimpleTypeEnumExtension ste=(SimpleTypeEnumExtension)elementType.getExtension("SimpleTypeEnumExtension");
								toWrite=ste.getXMLValue(toWrite);
							} else dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance","nil","true");
						} else toWrite=PrimitiveTypeAccessor.writePrimitiveObject(dataValue);
					} else {
						toWrite=PrimitiveTypeAccessor.writePrimitiveObject(data);
					}
				}
				// A null text, as after the nil case, leaves the element empty.
				if (toWrite != null) {
					dataWriter.writeContent(toWrite);
				}
			} else {
				writeStructureContent(dataWriter,data,context,next);
			}
			
			dataWriter.leave();
		} catch (DuplicateAccessException e) {
		    throw new MessageCreatingException(e);   
        } catch (IntrospectionException e) {
            throw new MessageCreatingException(e);
        } catch (IllegalAccessException e) {
            throw new MessageCreatingException(e);
        } catch (InvocationTargetException e) {
            throw new MessageCreatingException(e);
        }
	}
	
	/**
	 * enterCurrentMember steps into the children of the current construct, and nextSchemaConstruct
	 * advances through them until it returns null. Each child's value is read from the object, or
	 * the object itself is used when the child has no Java member name. The state is left only
	 * after all children are written.
	 */
	private void writeStructureContent(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException, IOException {
		try {
			Map props=WaspSerializationHelper.getProperties(data.getClass());
			SchemaContext.State state = context.enterCurrentMember();
			
			while (context.nextSchemaConstruct() != null) {
		         String javaName=WaspSerializationHelper.getConstructJavaMemberName(context.getCurrentSchemaConstruct());
		         Object toSerialize=data;
	             if (javaName != null) {
				     toSerialize=getSerializedObject(data,props,javaName);
				 }    
			    Class c;
			    if (toSerialize != null) c=toSerialize.getClass();
			    else c = (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;
				SerializationChain chain = context.getSerializationChain(c);
				XMLSerializer schemaConstructSerializer=(XMLSerializer)chain.getNextSerializerAs("ixretia:xmlser/1.0");
				schemaConstructSerializer.serialize(dataWriter,toSerialize,context,chain);
				context.releaseSerializationChain(chain);
			}
			context.leave(state);
		} catch (DuplicateAccessException e) {
		    throw new MessageCreatingException(e);
        } catch (IntrospectionException e) {
            throw new MessageCreatingException(e);
        } catch (IllegalAccessException e) {
            throw new MessageCreatingException(e);
        } catch (InvocationTargetException e) {
            throw new MessageCreatingException(e);
        }
	}
	
	/**
	 * Names are tried in order: the Java name as given, then its mapElementName form, then its
	 * decapitalized form. The last is accepted only when it names a property, not a field. For
	 * "Price" the lookups would be "Price", the mapped name, then "price". No match throws
	 * SerializationException.
	 */
	private Object getSerializedObject(Object data, Map props, String javaName) throws SerializationException, InvocationTargetException, IllegalAccessException {
		Object fieldOrMethod = props.get(javaName);
		if (fieldOrMethod == null) {
			fieldOrMethod = props.get(WaspSerializationHelper.mapElementName(javaName));
			if (fieldOrMethod == null) {
				fieldOrMethod = props.get(WaspSerializationHelper.decapitalizeName(javaName));
				if (!(fieldOrMethod instanceof PropertyDescriptor)) fieldOrMethod=null;
			}
			if (fieldOrMethod == null) {
				throw new SerializationException("Member "+javaName+" not found within "+data.getClass());
			}
		}
		Object memberObject;
		if (fieldOrMethod instanceof PropertyDescriptor) {
			PropertyDescriptor pd=(PropertyDescriptor)fieldOrMethod;
			Method readMethod=pd.getReadMethod();
			// A property with only a write method cannot be serialized, so it fails here rather
			// than being skipped.
			if (readMethod == null)
				throw new SerializationException("Don't have access to a read method for property "+javaName+" in "+data.getClass());
			// An exception thrown by the getter reaches the caller wrapped in
			// InvocationTargetException.
			memberObject=readMethod.invoke(data);
		} else memberObject=getField(data,(Field)fieldOrMethod);
		return memberObject;
	}
	
	/**
	 * Does nothing; this serializer collects no references before writing.
	 */
	public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
		
	}

	/**
	 * The same identifier is used with getNextSerializerAs for every nested value, so children are
	 * written by serializers of this mechanism.
	 */
	public String getMechanismType() {
		return "ixretia:xmlser/1.0";
	}
	
	/**
	 * When private fields are to be serialized, the field is made accessible only for the read and
	 * its previous accessibility flag is restored afterwards; otherwise the plain read throws
	 * IllegalAccessException for fields this class may not access.
	 */
	private Object getField(Object data, Field field) throws IllegalAccessException {
		Object memberObject;
		if (WaspSerializationHelper.serializePrivateFields()) {
			boolean accessible=field.isAccessible();
			field.setAccessible(true);
			memberObject=field.get(data);
			field.setAccessible(accessible);
		} else memberObject=field.get(data);
		return memberObject;
	}
	
	/**
	 * Any failure, including a class with no "value" member, is turned into null, which callers
	 * read as "no wrapped value".
	 */
	private Object getValue(Object data) {	
		try {
	       Map props=WaspSerializationHelper.getProperties(data.getClass());
	       return getSerializedObject(data,props,"value");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Items are joined with single spaces in their string form, so {1, 2, 3} gives "1 2 3" and an
	 * empty array gives an empty string. Array.getLength throws IllegalArgumentException when data
	 * is not an array.
	 */
	private String getListValue(Object data) {
		if (data==null) return null;
		int len = Array.getLength(data);
		StringBuffer ret=new StringBuffer();
		for(int i=0; i < len; i++) {
			if (i > 0) ret.append(" ");
			ret.append(Array.get(data, i));
		}
		return ret.toString();
	}
	
	/**
	 * Returns the name of the first public static final field declared in the object's own class
	 * whose value is the same instance as data, compared by identity; null when no such field
	 * matches.
	 */
	private String getEnumValue(Object data) throws IllegalAccessException {
		if (data==null) return null;
		Field[] typeFields=data.getClass().getDeclaredFields();
		for(int i=0; i < typeFields.length; i++) {
			int modifiers = typeFields[i].getModifiers();
	        if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
			    // A null target is passed because the fields are static.
			    if (data == WaspSerializationHelper.getField(null,typeFields[i])) return typeFields[i].getName();
			}
		}
		return null;
	}
	
	/**
	 * No configuration is read.
	 */
	public void init(Configurable conf) {
	}
	
	/**
	 * Filled on first use by the null-value branches; until then it is null.
	 */
	static Class objectClass;
	
	/**
	 * A missing class is reported as NoClassDefFoundError carrying the original message.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	

}
