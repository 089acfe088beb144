package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;
import com.garnetor.debug.IndentCategory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Helper that runs the serialization and deserialization chains for single objects.
 * These methods use 'wasp.serialization' indented debug category for debugging.
 * It uses SerializationContext during serialization.
 */
public class SerializationHelper {

	/**
	 * Indented debug category that this class uses.
	 */
	public static IndentCategory dcat = new IndentCategory(Category.getCategory("wasp.serialization"));

	/**
	 * Not read or written by any method shown here.
	 */
	static Map classToSchemaMapping = new HashMap();

	private SerializationHelper() {}

	/**
	 * Deserialize data to supplied targetClass, using DeserializationContext.
	 * This does deserialization chain processing for deserialized class.
	 * The context object is pushed to the context deserialization stack while deserializing.
	 * If deserialization fails, the exception is thrown.
	 * @param dataTokenizer Tokenizer that will be used in deserialization.
	 * @param targetClass target class.
	 * @param ctx deserialization context
	 * @param context deserialized object
	 * @return deserialized object.
	 * @throws MessageProcessingException if deserialization fails
	 */
	public static Object deserialize(
		EncodingTokenizer dataTokenizer,
		Class targetClass,
		DeserializationContext ctx,
		Object context)
		throws MessageProcessingException {
		return deserialize(dataTokenizer, targetClass, ctx, context, false);
	}

	/**
	 * Deserialize data to supplied targetClass, using DeserializationContext.
	 * This does deserialization chain processing for deserialized class.
	 * The context object is pushed to the context deserialization stack while deserializing.
	 * If deserialization fails, the exception is thrown.
	 * @param dataTokenizer Tokenizer that will be used in deserialization.
	 * @param targetClass target class.
	 * @param ctx deserialization context
	 * @param context deserialized object
	 * @param arrayItem if true name 'item' is expected
	 * @return deserialized object.
	 * @throws MessageProcessingException if deserialization fails
	 */
	public static Object deserialize(
		EncodingTokenizer dataTokenizer,
		Class targetClass,
		DeserializationContext ctx,
		Object context,
		boolean arrayItem)
		throws MessageProcessingException {
		ctx.pushDeserializedObject(context);
		Object ret = deserialize(dataTokenizer, targetClass, ctx, arrayItem);
		ctx.popDeserializedObject();
		return ret;
	}

	/**
	 * Deserialize data to supplied targetClass, using DeserializationContext.
	 * This does deserialization chain processing for deserialized class.
	 * The context object is pushed to the context deserialization stack while deserializing.
	 * If deserialization fails, the exception is thrown.
	 * @param dataTokenizer Tokenizer that will be used in deserialization.
	 * @param currentToken Token that will be used in deserialization.
	 * @param targetClass target class.
	 * @param ctx deserialization context
	 * @param context deserialized object
	 * @return deserialized object.
	 * @throws MessageProcessingException if deserialization fails
	 */
	public static Object deserialize(
		Tokenizer dataTokenizer,
		Token currentToken,
		Class targetClass,
		DeserializationContext ctx,
		Object context)
		throws MessageProcessingException {
		ctx.pushDeserializedObject(context);
		Object ret = deserialize(dataTokenizer, currentToken, targetClass, ctx);
		ctx.popDeserializedObject();
		return ret;
	}

	/**
	 * Deserialize data to supplied targetClass, using DeserializationContext.
	 * This does deserialization chain processing for deserialized class.
	 * Before deserialization the context is moved to the schema construct of the read element.
	 * If deserialization fails, the exception is thrown.
	 * @param dataTokenizer Tokenizer that will be used in deserialization.
	 * @param currentToken Token that will be used in deserialization.
	 * @param targetClass target class.
	 * @param ctx deserialization context
	 * @return deserialized object.
	 * @throws MessageProcessingException if deserialization fails
	 */
	public static Object deserialize(
		Tokenizer dataTokenizer,
		Token currentToken,
		Class targetClass,
		DeserializationContext ctx)
		throws MessageProcessingException {
		// Every enter() is matched by the leave() in the finally block, so the debug indentation
		// stays balanced even when deserialization throws.
		if (dcat.isDebugEnabled()) {
			dcat.enter("deserializing to " + targetClass);
		}
		try {
			try {
				// Fills currentToken from the tokenizer first, so the element name checked against
				// the schema below belongs to this token.
				dataTokenizer.readToken(currentToken);
				if (ctx.nextSchemaConstruct(dataTokenizer.getNamespace(), dataTokenizer.getLocalName()) == null) {
					// This exception is thrown inside the inner try, so the catch below wraps it
					// as the cause of another MessageProcessingException.
					throw new MessageProcessingException(
						"Unexpected element {"
							+ dataTokenizer.getNamespace()
							+ "}"
							+ dataTokenizer.getLocalName());
				}
				DeserializationChain chain = ctx.getDeserializationChain(targetClass);

				// The chain for targetClass supplies the next deserializer of the XML
				// serialization mechanism. The chain is released only after that deserializer
				// returns.
				XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
				Object ret = deserializer.deserialize(dataTokenizer, currentToken, targetClass, ctx, chain);
				ctx.releaseDeserializationChain(chain);
				return ret;
			} catch (Exception ex) {
				// Any failure, including a failed cast or an unexpected element, reaches the
				// caller as a MessageProcessingException.
				throw new MessageProcessingException("Exception during deserialization : ", ex);
			}
		} finally {
			if (dcat.isDebugEnabled()) {
				dcat.leave();
			}
		}
	}

	/**
	 * Deserialize the current element using the deserialization chain of targetClass,
	 * without reading the token or checking the schema construct.
	 */
	public static Object deserializeElement(
		Tokenizer dataTokenizer,
		Token currentToken,
		Class targetClass,
		DeserializationContext ctx)
		throws MessageProcessingException {
		if (dcat.isDebugEnabled()) {
			dcat.enter("deserializing to " + targetClass);
		}
		try {
			try {
				// Unlike deserialize, the caller must already have read currentToken and
				// positioned the schema context.
				DeserializationChain chain = ctx.getDeserializationChain(targetClass);

				XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
				Object ret = deserializer.deserialize(dataTokenizer, currentToken, targetClass, ctx, chain);
				ctx.releaseDeserializationChain(chain);
				return ret;
			} catch (Exception ex) {
				throw new MessageProcessingException("Exception during deserialization : ", ex);
			}
		} finally {
			if (dcat.isDebugEnabled()) {
				dcat.leave();
			}
		}
	}

	/**
	 * Deserialize data to supplied targetClass, using DeserializationContext.
	 * This does deserialization chain processing for deserialized class.
	 * @param dataTokenizer Tokenizer that will be used in deserialization.
	 * @param targetClass target class.
	 * @param ctx deserialization context
	 * @return deserialized object.
	 * @throws MessageProcessingException if deserialization fails
	 */
	public static Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext ctx)
		throws MessageProcessingException {
		return deserialize(dataTokenizer, targetClass, ctx, false);
	}

	/**
	 * Deserialize data to supplied targetClass, using DeserializationContext.
	 * This does deserialization chain processing for deserialized class.
	 * @param dataTokenizer Tokenizer that will be used in deserialization.
	 * @param targetClass target class.
	 * @param ctx deserialization context
	 * @param arrayItem if true name 'item' is expected
	 * @return deserialized object.
	 * @throws MessageProcessingException if deserialization fails
	 */
	public static Object deserialize(
		EncodingTokenizer dataTokenizer,
		Class targetClass,
		DeserializationContext ctx,
		boolean arrayItem)
		throws MessageProcessingException {
		if (dcat.isDebugEnabled()) {
			dcat.enter("deserializing to " + targetClass);
		}
		try {
			try {
				// Array items are matched against the unqualified name "item", whatever the
				// element is actually called; otherwise the current token's namespace and name are
				// used.
				if (arrayItem) {
					if (ctx.nextSchemaConstruct(null, "item") == null) {
						throw new MessageProcessingException(
							"Schema validation error : unexpected soap message element {}item in " + ctx.toString());
					}
				} else {
					if (ctx.nextSchemaConstruct(dataTokenizer.getTokenNamespaceURI(), dataTokenizer.getTokenName()) == null) {
						throw new MessageProcessingException(
							"Schema validation error : unexpected soap message element {"
								+ dataTokenizer.getTokenNamespaceURI()
								+ "}"
								+ dataTokenizer.getTokenName()
								+ " in "
								+ ctx.toString());
					}
				}
				DeserializationChain chain = ctx.getDeserializationChain(targetClass);

				// Uses the encoding deserializer mechanism, not the XML one used by the Tokenizer
				// variants.
				Deserializer deserializer = (Deserializer)chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
				Object ret = deserializer.deserialize(dataTokenizer, targetClass, ctx, chain);
				ctx.releaseDeserializationChain(chain);
				return ret;
			} catch (Exception ex) {
				throw new MessageProcessingException("Exception during deserialization : ", ex);
			}
		} finally {
			if (dcat.isDebugEnabled()) {
				dcat.leave();
			}
		}
	}

	/**
	 * Serialize data using the serialization chain of its class.
	 * After serialization the context is moved to the next schema construct.
	 * If serialization fails, the exception is thrown.
	 * @param dataTokenWriter Writer that will be used.
	 * @param data data to serialize
	 * @param context serialization context
	 * @throws MessageCreatingException if serialization fails
	 */
	public static void serialize(TokenWriter dataTokenWriter, Object data, SerializationContext context)
		throws MessageCreatingException {
		if (dcat.isDebugEnabled()) {
			dcat.enter("serializing " + (data != null ? data.getClass().getName() + '#' + System.identityHashCode(data) : null));
		}
		try {
			Class c;
			// Null data has no class, so it goes through the serialization chain registered for
			// Object. That chain's serializer must therefore write nulls.
			if (data == null) {
				// Object's Class is loaded once, on first null, and cached in objectClass.
				if (objectClass == null) {
					objectClass = loadClass("java.lang.Object");
				}
				c = objectClass;
			} else {
				c = data.getClass();
			}
			SerializationChain chain = context.getSerializationChain(c);

			XMLSerializer s = (XMLSerializer)chain.getNextSerializerAs("ixretia:xmlser/1.0");
			s.serialize(dataTokenWriter, data, context, chain);
			// The context moves to the next schema construct only after a successful write. On
			// failure it stays where it was.
			context.releaseSerializationChain(chain);
			context.nextSchemaConstruct();
		} catch (Exception e) {
			// Any exception, including a failed serializer cast, is wrapped in
			// MessageCreatingException.
			throw new MessageCreatingException(e);
		} finally {
			if (dcat.isDebugEnabled()) {
				dcat.leave();
			}
		}
	}

	/**
	 * Writes an empty element whose unqualified href attribute points at the referenced value.
	 */
	public static void writeReference(TokenWriter dataTokenWriter, QName name, String ref) throws IOException {
		dataTokenWriter.enter(name.getNamespaceURI(), name.getLocalPart());
		dataTokenWriter.writeAttribute(null, "href", ref);
		dataTokenWriter.leave();
	}

	/**
	 * Writes an empty element marked xsi:nil="true" in the 2001 schema-instance namespace.
	 */
	public static void writeNil(TokenWriter dataTokenWriter, QName name) throws IOException {
		dataTokenWriter.enter(name.getNamespaceURI(), name.getLocalPart());
		dataTokenWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		dataTokenWriter.leave();
	}

	/**
	 * A null id writes no attribute.
	 */
	public static void writeID(TokenWriter dataTokenWriter, String id) throws IOException {
		if (id != null) {
			dataTokenWriter.writeAttribute(null, "id", id);
		}
	}

	/**
	 * Serialize data using the serialization chain of its class.
	 * After serialization the context is moved to the next member, which is returned.
	 * If serialization fails, the exception is thrown.
	 * @param dataTokenWriter Writer that will be used.
	 * @param data data to serialize
	 * @param arrayPos array position
	 * @param context serialization context
	 * @return next member of the context
	 * @throws MessageCreatingException if serialization fails
	 */
	public static Member serialize(
		EncodingTokenWriter dataTokenWriter,
		Object data,
		int[] arrayPos,
		SerializationContext context)
		throws MessageCreatingException {
		if (dcat.isDebugEnabled()) {
			dcat.enter("serializing " + (data != null ? data.getClass().getName() + '#' + System.identityHashCode(data) : null));
		}
		try {
			Class c;
			if (data == null) {
				if (objectClass == null) {
					objectClass = loadClass("java.lang.Object");
				}
				c = objectClass;
			} else {
				c = data.getClass();
			}
			SerializationChain chain = context.getSerializationChain(c);
			Serializer s = (Serializer)chain.getNextSerializerAs(Serializer.MECHANISM_TYPE);
			s.serialize(dataTokenWriter, data, arrayPos, context, chain);
			context.releaseSerializationChain(chain);
			// Returns the member the context has moved to, so the caller can write the next one.
			return context.nextMember();
		} catch (Exception e) {
			throw new MessageCreatingException(e);
		} finally {
			if (dcat.isDebugEnabled()) {
				dcat.leave();
			}
		}
	}

	/**
	 * Lets the serializer of the value collect its references,
	 * then moves the context to the next schema construct.
	 * @param value value whose references are collected. It may be null.
	 * @param context serialization context
	 * @throws MessageCreatingException if collecting fails
	 */
	public static void grabReferences(Object value, SerializationContext context) throws MessageCreatingException {
		if (dcat.isDebugEnabled()) {
			dcat.enter(
				"getting reference count for " + (value != null ? value.getClass().getName() + '#' + System.identityHashCode(value) : null));
		}
		try {
			// A null value has no references, but the context still advances. This keeps the
			// schema position in step with serialize(), which also advances once per value.
			if (value != null) {
				SerializationChain chain = context.getSerializationChain(value.getClass());
				XMLSerializer s = (XMLSerializer)chain.getNextSerializerAs("ixretia:xmlser/1.0");
				s.grabReferences(value, context, chain);
				context.releaseSerializationChain(chain);
			}
			context.nextSchemaConstruct();
		} catch (Exception e) {
			throw new MessageCreatingException(e);
		} finally {
			if (dcat.isDebugEnabled()) {
				dcat.leave();
			}
		}
	}

	public static String getId(Token token) {
		return token.getAttributeValue(null, "id");
	}

	public static String getReference(Token token) {
		return token.getAttributeValue(null, "href");
	}

	/**
	 * Returns null when the token has no xsi:type. Otherwise the tokenizer resolves the prefix in
	 * the attribute value into a QName.
	 */
	public static QName getXsiType(Tokenizer tokenizer, Token token) {
		String typeString = token.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
		if (typeString == null)
			return null;
		return tokenizer.parseQName(typeString);
	}

	/**
	 * Accepts xsi:nil from the 2001 namespace and xsi:null from the 2001, 2000 and 1999
	 * namespaces. Only "1" or "true" count, matched case-sensitively, so "TRUE", "0" or "false"
	 * give false.
	 */
	public static boolean isNil(Token token) {
		String nil2001 = token.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
		String null2001 = token.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "null");
		String null2000 = token.getAttributeValue("http://www.w3.org/2000/10/XMLSchema-instance", "null");
		String null1999 = token.getAttributeValue("http://www.w3.org/1999/XMLSchema-instance", "null");
		if ((nil2001 != null && ("1".equals(nil2001) || "true".equals(nil2001)))
			|| (null2001 != null && ("1".equals(null2001) || "true".equals(null2001)))
			|| (null2000 != null && ("1".equals(null2000) || "true".equals(null2000)))
			|| (null1999 != null && ("1".equals(null1999) || "true".equals(null1999)))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Skips character content that is only whitespace and returns the id of the first other token.
	 * Any non-whitespace text is an error.
	 */
	public static byte nextNonWhitespace(Tokenizer tokenizer)
		throws MessageProcessingException, IOException, TokenizerException {
		byte id;
		while (true) {
			// 4 is the character content token
			if ((id = tokenizer.next()) != 4)
				return id;
			if (tokenizer.whitespaceContent())
				continue;
			throw new MessageProcessingException("Unexpected non-whitespace chars " + formatHex(tokenizer.readContent()));
		}
	}

	private static String formatHex(String source) {
		StringBuffer o = new StringBuffer();
		for (int i = 0; i < source.length(); i++) {
			int c = (source.charAt(i)) & 0xFFFF;
			o.append(Integer.toHexString(c));
			o.append('(');
			o.append(source.charAt(i));
			o.append(") ");
		}
		return o.toString();
	}

	/**
	 * Joins adjacent content tokens into one string, and returns null when no content comes first.
	 * The token after the text is consumed, and its id is not returned.
	 */
	public static String readTextContent(Tokenizer tokenizer) throws IOException, TokenizerException {
		String ret = null;
		byte state;
		// 4 is the character content token
		while ((state = tokenizer.next()) == 4) {
			if (ret == null) {
				ret = tokenizer.readContent();
			} else {
				ret += tokenizer.readContent();
			}
		}
		return ret;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as an Error, so callers need no checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class objectClass;
	private static Field topLevelReferenceHolderValueField = null;
}
