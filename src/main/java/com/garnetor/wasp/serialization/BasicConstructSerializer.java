/*
 * Sits first in a serialization chain, handling null values, multiref references and subtype
 * polymorphism before the next serializer writes the value. Null becomes a nil element. An
 * already-known multiref becomes a reference element unless multirefs are written inline. When the
 * runtime class maps to a schema type extending the expected one, it swaps that type in and
 * borrows a chain for the runtime class without itself, restoring both in a finally block.
 * grabReferences follows the same steps but only gathers references.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class BasicConstructSerializer implements Serializer {

	@Override
	public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos, SerializationContext context, SerializationChain chain) throws MessageCreatingException {


		if (data == null) {
			dataWriter.writeNil(context.getCurrentConstructName(), arrayPos);
			return;
		}

		// Outside the multiref phase, inline mode writes an object in full the first time it is
		// met; later meetings, or any meeting when not inline, become a reference if the object
		// has a multiref id.
		if (!context.isSerializingMultirefs()) {
			if (context.isMultirefsInline() && !context.isReferenceSerialized(data)) {
				if (context.isMultirefsInline()) {
					context.setReferenceSerialized(data);
				}
			} else {
				String ref = context.getMultirefRef(data);
				if (ref != null) {
					dataWriter.writeReference(context.getCurrentConstructName(), arrayPos, ref);
					return;
				}
			}
		} else {
			// During the multiref phase, inline mode still marks the object so it is not written
			// in full again elsewhere.
			if (context.isMultirefsInline()) {
				context.setReferenceSerialized(data);
			}
		}

		// A type registered for the multiref takes precedence over the type derived from the
		// object's class.
		Type polymorphismType = context.getMultirefType(data);
		if (polymorphismType == null) {
			polymorphismType = helper.getClassSchemaType(context, data.getClass());
		}
		Type previousType = null;
		Type currentType = context.getCurrentConstructSchemaType();
		// Switches only to a proper extension of the expected type. Removing this serializer from
		// the borrowed chain keeps it from handling the same object twice.
		if (polymorphismType != null && polymorphismType != currentType && PolymorphismHelper.isExtendedFrom(polymorphismType, currentType)) {
			previousType = currentType;
			context.replaceTopMemberType(polymorphismType);
			chain = context.getSerializationChain(data.getClass());
			chain.removeSerializer(this);
		}
		try {
			Serializer serializer;
			serializer = (Serializer) chain.getNextSerializerAs(Serializer.MECHANISM_TYPE);
			if (serializer == null) {
				throw new MessageCreatingException("No serializer found for xml schema " + context.getCurrentSchemaConstruct() + ", java class " + data.getClass());
			}
			serializer.serialize(dataWriter, data, arrayPos, context, chain);
		} finally {
			// previousType is set only when a chain was borrowed, so only then is the chain
			// released and the original type put back, even if serialization fails.
			if (previousType != null) {
				context.releaseSerializationChain(chain);

				context.replaceTopMemberType(previousType);
			}
		}
	}

	@Override
	public void grabReferences(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException {
		if (data == null) {
			return;
		}
		Type polymorphismType = context.getMultirefType(data);
		Type previousType = null;
		Type currentType = context.getCurrentConstructSchemaType();
		if (polymorphismType == null) {
			polymorphismType = helper.getClassSchemaType(context, data.getClass());
		}
		// Uses the same test as serialize so the references found match what serialize will later
		// write.
		if (polymorphismType != null && polymorphismType != context.getCurrentConstructSchemaType() && PolymorphismHelper.isExtendedFrom(polymorphismType, currentType)) {
			previousType = currentType;
			context.replaceTopMemberType(polymorphismType);
			chain = context.getSerializationChain(data.getClass());
			chain.removeSerializer(this);
		}
		try {
			Serializer serializer;

			serializer = (Serializer) chain.getNextSerializerAs(Serializer.MECHANISM_TYPE);
			if (serializer == null) {
				throw new MessageCreatingException("No serializer found for xml schema " + context.getCurrentSchemaConstruct() + ", java class " + data.getClass());
			}
			serializer.grabReferences(data, context, chain);
		} finally {
			if (previousType != null) {
				context.releaseSerializationChain(chain);
				context.replaceTopMemberType(previousType);
			}
		}
	}

	@Override
	public void init(Configurable conf) {
	}

	@Override
	public String getMechanismType() {
		return Serializer.MECHANISM_TYPE;
	}

	PolymorphismHelper helper = new PolymorphismHelper();
}
