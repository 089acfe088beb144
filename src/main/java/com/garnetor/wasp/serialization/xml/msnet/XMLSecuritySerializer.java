package com.garnetor.wasp.serialization.xml.msnet;

import com.ixretia.wasp.admin.security.WrappedCertificate;
import com.ixretia.wasp.admin.security.WrappedCodeSource;
import com.ixretia.wasp.admin.security.WrappedKey;
import com.ixretia.wasp.admin.security.WrappedPermission;
import com.ixretia.wasp.admin.security.WrappedPermissionCollection;
import com.ixretia.wasp.admin.security.WrappedPrincipal;

import java.security.CodeSource;
import java.security.Key;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.cert.Certificate;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * XML serializer for the JDK's security types Principal, Permission, PermissionCollection,
 * CodeSource, Certificate and Key: the next serializer of the chain writes their serializable
 * form (principal name; permission class, name and actions; the permissions; code source
 * location; certificate type and encoding; key algorithm, format and encoding).
 */
public class XMLSecuritySerializer implements XMLSerializer {

    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        ((XMLSerializer)next.getNextSerializerAs("ixretia:xmlser/1.0")).serialize(dataWriter, wrap(data), context, next);
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        ((XMLSerializer)next.getNextSerializerAs("ixretia:xmlser/1.0")).grabReferences(wrap(data), context, next);
    }

    /**
     * The serializable form of the data.
     */
    private static Object wrap(Object data) {
        if (data instanceof Principal) {
            return new WrappedPrincipal((Principal)data);
        } else if (data instanceof Permission) {
            return new WrappedPermission((Permission)data);
        } else if (data instanceof PermissionCollection) {
            return new WrappedPermissionCollection((PermissionCollection)data);
        } else if (data instanceof CodeSource) {
            return new WrappedCodeSource((CodeSource)data);
        } else if (data instanceof Certificate) {
            return new WrappedCertificate((Certificate)data);
        }
        return new WrappedKey((Key)data);
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }
}
