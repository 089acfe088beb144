/*
 * Turns the XML of a JDK security object back into that object. The parsing is handed to the next
 * deserializer of the chain, the one registered for the same mechanism type this class reports,
 * and it is asked for a wrapper type. The target class picks the wrapper, and the wrapper's own
 * conversion method gives the principal, permission, permission collection, code source,
 * certificate or key. It mirrors XMLSecuritySerializer, which wraps each object the same way
 * before it is written.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.ixretia.wasp.admin.security.WrappedCertificate;
import com.ixretia.wasp.admin.security.WrappedCodeSource;
import com.ixretia.wasp.admin.security.WrappedKey;
import com.ixretia.wasp.admin.security.WrappedPermission;
import com.ixretia.wasp.admin.security.WrappedPermissionCollection;
import com.ixretia.wasp.admin.security.WrappedPrincipal;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.cert.Certificate;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * XML deserializer for the types of XMLSecuritySerializer: the next deserializer of the chain
 * reads their serializable form, which gives the principal (of the runtime's principal class),
 * the permission (by its class's (name, actions) or (name) constructor), the permissions, the
 * code source, the certificate (by a CertificateFactory of its type) or the key.
 */
public class XMLSecurityDeserializer implements XMLDeserializer {

    public Object deserialize(Tokenizer dataTokenizer, Token currentToken,
            Class targetClass, DeserializationContext context, DeserializationChain chain)
            throws MessageProcessingException {
        // The delegate is fetched once per call and used by whichever branch below matches. It
        // must read the wrapper classes that XMLSecuritySerializer hands to its own delegate.
        XMLDeserializer next = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
        // The checks run in this order and the first match wins. A target class assignable to more
        // than one of these types takes the earliest branch.
        if (Principal.class.isAssignableFrom(targetClass)) {
            return ((WrappedPrincipal)next.deserialize(dataTokenizer, currentToken, WrappedPrincipal.class, context, chain)).toPrincipal();
        } else if (Permission.class.isAssignableFrom(targetClass)) {
            return ((WrappedPermission)next.deserialize(dataTokenizer, currentToken, WrappedPermission.class, context, chain)).toPermission();
        } else if (PermissionCollection.class.isAssignableFrom(targetClass)) {
            return ((WrappedPermissionCollection)next.deserialize(dataTokenizer, currentToken, WrappedPermissionCollection.class, context, chain)).toPermissionCollection();
        } else if (CodeSource.class.isAssignableFrom(targetClass)) {
            return ((WrappedCodeSource)next.deserialize(dataTokenizer, currentToken, WrappedCodeSource.class, context, chain)).toCodeSource();
        } else if (Certificate.class.isAssignableFrom(targetClass)) {
            return ((WrappedCertificate)next.deserialize(dataTokenizer, currentToken, WrappedCertificate.class, context, chain)).toCertificate();
        }
        // A target class that no branch above matches is read as a key. This matches the
        // serializer, whose wrap method also falls back to WrappedKey.
        return ((WrappedKey)next.deserialize(dataTokenizer, currentToken, WrappedKey.class, context, chain)).toKey();
    }

    /**
     * This is the same mechanism type the class passes to getNextDeserializerAs, so this class and
     * its delegate are looked up under one identifier.
     */
    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    /**
     * There is nothing to configure, so the configuration is ignored.
     */
    public void init(Configurable conf) {
    }
}
