/*
 * Extends the transport preference record with a started/stopped flag, which is stored in a tagged
 * structure as the status value "started" or "stopped" next to the base fields. The constructors
 * and setState set the flag, and toTaggedStructure writes it back.
 */
package com.ixretia.wasp.admin.preferences.transport;

import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class ServerTransportPrefs extends TransportPrefs {

   public static final TaggedValueTempl tvSTATUS =
      new TaggedValueTempl("status", TaggedValue.STRING, "Server Transport Status");

   boolean started;

   public ServerTransportPrefs() {
      super();
   }

   public ServerTransportPrefs(TaggedStructure prefs) {
      super(prefs);
      // Only the exact string "started" sets the flag; any other stored status leaves the
      // transport marked as stopped.
      String tmp = (String) prefs.readValue(tvSTATUS);
      if(tmp.equals("started")) {
         started = true;
      } else {
         started = false;
      }
   }

   public ServerTransportPrefs(String key, String name, String className, String classSpace, boolean isStarted) {
      super(key, name, className, classSpace);
      started = isStarted;
   }

   public ServerTransportPrefs(String key, TransportConfig config, boolean isStarted) {
      super(key, config);
      started = isStarted;
   }

   public String getStateString() {
      if(started) {
         return "sever transport is runnig";
      } else {
         return "sever transport is stopped";
      }
   }

   public boolean getState() {
      return started;
   }

   public void setState(boolean state) {
      started = state;
   }

   public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
      // The base fields are written first and the status is then added to the same structure, so a
      // single structure holds everything the tagged-structure constructor reads back.
      prefs = super.toTaggedStructure(prefs);
      if(started) {
         prefs.writeValue(tvSTATUS, "started");
      } else {
         prefs.writeValue(tvSTATUS, "stopped");
      }
      return prefs;
   }

   public String toString() {
      // The flag is appended after the base text, e.g. "TransPrefs: n,c,s" followed by
      // "serverS:true:".
      return new StringBuffer().append(super.toString()).append("serverS:").append(started).append(":").toString();
   }
}
