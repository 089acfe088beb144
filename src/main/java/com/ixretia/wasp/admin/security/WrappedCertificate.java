/*
 * Carries a certificate as its type and encoded bytes so it can travel in a message. toCertificate
 * rebuilds it with the CertificateFactory for that type.
 */
package com.ixretia.wasp.admin.security;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.garnetor.util.RuntimeWrappedException;

/**
 * A certificate in a form that can be sent in a message: its type and encoded bytes.
 */
public class WrappedCertificate implements Serializable {

   public String type;

   public byte[] encoded;

   public WrappedCertificate() {
   }

   public WrappedCertificate(Certificate certificate) {
      type = certificate.getType();
      try {
         encoded = certificate.getEncoded();
      } catch (GeneralSecurityException e) {
         // Encoding failures are checked exceptions, so they are rethrown unchecked and the
         // constructor keeps no throws clause.
         throw new RuntimeWrappedException("Can't encode a certificate of type " + type, e);
      }
   }

   public Certificate toCertificate() {
      try {
         // The factory is chosen by the stored type, for example "X.509", and must be able to
         // parse the stored bytes.
         return CertificateFactory.getInstance(type).generateCertificate(new ByteArrayInputStream(encoded));
      } catch (GeneralSecurityException e) {
         throw new RuntimeWrappedException("Can't read a certificate of type " + type, e);
      }
   }
}
