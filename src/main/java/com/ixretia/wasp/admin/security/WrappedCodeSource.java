/*
 * Carries a code source as its location string only. The signer certificates are not kept across
 * the round trip.
 */
package com.ixretia.wasp.admin.security;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.cert.Certificate;

import org.garnetor.util.RuntimeWrappedException;

/**
 * A code source in a form that can be sent in a message: its location.
 */
public class WrappedCodeSource implements Serializable {

   public String location;

   public WrappedCodeSource() {
   }

   public WrappedCodeSource(CodeSource codeSource) {
      // A code source without a location keeps null here, and toCodeSource gives a null location
      // back.
      location = codeSource.getLocation() == null ? null : codeSource.getLocation().toExternalForm();
   }

   public CodeSource toCodeSource() {
      try {
         // The rebuilt code source always has no certificates, so two sources that differ only by
         // signers come back the same.
         return new CodeSource(location == null ? null : new URL(location), (Certificate[]) null);
      } catch (MalformedURLException e) {
         throw new RuntimeWrappedException("Bad code source location " + location, e);
      }
   }
}
