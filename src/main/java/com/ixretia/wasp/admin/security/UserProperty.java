package com.ixretia.wasp.admin.security;

import java.io.Serializable;

/**
 * A property of a user as sent in a message: its name and its value serialized by the user
 * store's serializer for the name.
 */
public class UserProperty implements Serializable {

   private String propertyName;

   private byte[] propertyValue;

   public String getPropertyName() {
      return propertyName;
   }

   public void setPropertyName(String propertyName) {
      this.propertyName = propertyName;
   }

   public byte[] getPropertyValue() {
      return propertyValue;
   }

   public void setPropertyValue(byte[] propertyValue) {
      this.propertyValue = propertyValue;
   }
}
