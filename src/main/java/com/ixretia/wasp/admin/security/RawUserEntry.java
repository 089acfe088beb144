package com.ixretia.wasp.admin.security;

import java.io.Serializable;

/**
 * A user as sent in a message: its id and its serialized properties.
 */
public class RawUserEntry implements Serializable {

   public String userId;

   public UserProperty[] properties;

   public RawUserEntry() {
   }

   public RawUserEntry(String userId, UserProperty[] properties) {
      this.userId = userId;
      this.properties = properties;
   }

   public String getUserId() {
      return userId;
   }

   public UserProperty[] getProperties() {
      return properties;
   }
}
