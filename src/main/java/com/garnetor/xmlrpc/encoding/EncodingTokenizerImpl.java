package com.garnetor.xmlrpc.encoding;

import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Reads SOAP 1.1 encoded data (section 5) from a Tokenizer. An element with an href is a
 * reference, one with xsi:nil (or xsi:null) a nil, one with soapenc:arrayType an array start, one
 * with child elements (or empty with a type that isn't a built-in one) a structure start, and any
 * other a primitive; references, nils and primitives are read whole, structures and arrays end
 * with an end token. At an array start the type is the item type of soapenc:arrayType.
 */
public class EncodingTokenizerImpl implements EncodingTokenizer {
    private static final String SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";

    private Tokenizer tokenizer;
    private Token token = new Token();
    private int current;
    /** The tokenizer already stands on the start element the next token begins with. */
    private boolean pending;
    /** The current token starts an empty structure, so the next one is its end. */
    private boolean emptyStructure;
    private String name, namespace, typeName, typeNamespace, id, reference, value;
    private int[] dimensions, offset, position;

    public void init(Configurable conf) {
    }

    public void setInput(Tokenizer tokenizer, Message message) {
        this.tokenizer = tokenizer;
        pending = true;
        emptyStructure = false;
        current = 0;
    }

    public int getCurrentToken() {
        return current;
    }

    public int next() throws MessageProcessingException {
        try {
            if (emptyStructure) {
                emptyStructure = false;
                return current = 2;
            }
            byte state = pending ? tokenizer.currentState() : tokenizer.next();
            pending = false;
            while (state == 4 && tokenizer.whitespaceContent()) {
                state = tokenizer.next();
            }
            switch (state) {
            case 2:
                return current = readStart();
            case 3:
                return current = 2;
            case 4:
                throw new MessageProcessingException("Unexpected text " + tokenizer.readContent());
            default:
                throw new MessageProcessingException("Unexpected end of the encoded data");
            }
        } catch (IOException e) {
            throw new MessageProcessingException(e);
        } catch (TokenizerException e) {
            throw new MessageProcessingException(e);
        }
    }

    public int nextToken() throws MessageProcessingException {
        return next();
    }

    private int readStart() throws IOException, TokenizerException, MessageProcessingException {
        tokenizer.readToken(token);
        name = token.localName;
        namespace = token.uri;
        id = SerializationHelper.getId(token);
        reference = SerializationHelper.getReference(token);
        QName type = SerializationHelper.getXsiType(tokenizer, token);
        typeName = type == null ? null : type.getLocalPart();
        typeNamespace = type == null ? null : type.getNamespaceURI();
        offset = parseDimensions(token.getAttributeValue(SOAP_ENCODING, "offset"));
        position = parseDimensions(token.getAttributeValue(SOAP_ENCODING, "position"));
        value = null;
        if (reference != null || SerializationHelper.isNil(token)) {
            skipElement();
            return reference != null ? 5 : 6;
        }
        String arrayType = token.getAttributeValue(SOAP_ENCODING, "arrayType");
        if (arrayType != null) {
            QName itemType = tokenizer.parseQName(arrayType.substring(0, arrayType.indexOf('[')));
            typeName = itemType.getLocalPart();
            typeNamespace = itemType.getNamespaceURI();
            dimensions = parseDimensions(arrayType.substring(arrayType.lastIndexOf('[')));
            return 3;
        }
        StringBuffer text = new StringBuffer();
        while (true) {
            switch (tokenizer.next()) {
            case 4:
                text.append(tokenizer.readContent());
                break;
            case 2:
                if (text.toString().trim().length() > 0) {
                    throw new MessageProcessingException("Mixed content in " + name);
                }
                pending = true;
                return 1;
            case 3:
                if (text.length() == 0 && typeName != null
                    && PrimitiveTypeAccessor.getPrimitiveClass(typeNamespace, typeName) == null) {
                    emptyStructure = true;
                    return 1;
                }
                value = text.toString();
                return 4;
            default:
                throw new MessageProcessingException("Unexpected end of the encoded data in " + name);
            }
        }
    }

    /** Moves the tokenizer to the end of the element it stands on. */
    private void skipElement() throws IOException, TokenizerException {
        for (int depth = 1; depth > 0;) {
            byte state = tokenizer.next();
            if (state == 2) {
                depth++;
            } else if (state == 3 || state == 1) {
                depth--;
            }
        }
    }

    /** Parses "[2,3]" into {2, 3}; an empty size is -1, and no text gives null. */
    private static int[] parseDimensions(String text) {
        if (text == null) {
            return null;
        }
        String inner = text.trim();
        String[] parts = inner.substring(1, inner.length() - 1).split(",", -1);
        int[] ret = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ret[i] = parts[i].trim().length() == 0 ? -1 : Integer.parseInt(parts[i].trim());
        }
        return ret;
    }

    public String getTokenName() {
        return name;
    }

    public String getTokenNamespaceURI() {
        return namespace;
    }

    public String getTokenTypeName() {
        return typeName;
    }

    public String getTokenTypeNamespaceURI() {
        return typeNamespace;
    }

    public String getID() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public int[] getArrayDimensions() {
        return dimensions;
    }

    public int[] getArrayOffset() {
        return offset;
    }

    public int[] getArrayPosition(int dimensions) {
        return position;
    }

    public String getPrimitiveTokenValue() {
        return value;
    }

    public QName convertToQName(String value) {
        return tokenizer.parseQName(value.trim());
    }
}
