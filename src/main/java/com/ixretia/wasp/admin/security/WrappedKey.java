package com.ixretia.wasp.admin.security;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.spec.SecretKeySpec;

import org.garnetor.util.RuntimeWrappedException;

/**
 * A key in a form that can be sent in a message: its algorithm, format and encoded bytes. A key of
 * the format PKCS#8 is a private key, any other a secret key.
 */
public class WrappedKey implements Serializable {

   public String algorithm;

   public String format;

   public byte[] encoded;

   public WrappedKey() {
   }

   public WrappedKey(Key key) {
      algorithm = key.getAlgorithm();
      format = key.getFormat();
      encoded = key.getEncoded();
   }

   public Key toKey() {
      if (!"PKCS#8".equals(format)) {
         return new SecretKeySpec(encoded, algorithm);
      }
      try {
         return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
      } catch (GeneralSecurityException e) {
         throw new RuntimeWrappedException("Can't read a " + algorithm + " private key", e);
      }
   }
}
