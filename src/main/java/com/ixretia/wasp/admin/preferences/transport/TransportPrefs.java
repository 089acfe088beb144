/*
 * Holds a transport's key, name, class name and class space. It can be built empty, from a tagged
 * structure, from explicit values or from a TransportConfig, and can be written back to a tagged
 * structure. Only name, class name and key go into the structure, under the name, className and
 * _dispatcher_class tags, so a record read back from a structure has a null class space. Equality
 * compares name, class name and class space, while the hash uses the name alone.
 */
package com.ixretia.wasp.admin.preferences.transport;

import com.ixretia.wasp.admin.utils.ComparsionHelper;

import java.io.Serializable;

import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public abstract class TransportPrefs implements Serializable {

   /**
    * prefs name
    */
   public static final TaggedValueTempl tvNAME =
      new TaggedValueTempl("name", TaggedValue.STRING, "Transport Name");

   /**
    * prefs className
    */
   public static final TaggedValueTempl tvCLASS_NAME =
      new TaggedValueTempl("className", TaggedValue.STRING, "Transport Class Name");

   /**
    * prefs dispatcher class
    */
   public static final TaggedValueTempl tvDISPATCHER_CLASS =
      new TaggedValueTempl("_dispatcher_class", TaggedValue.STRING, null);

   String name;
   String className;
   String classSpace;

   /**
    * Stored in the tagged structure under the _dispatcher_class tag rather than a tag of its own
    * name.
    */
   String key;

   public TransportPrefs() {}

   public TransportPrefs(TaggedStructure prefs) {
      name = (String) prefs.readValue(tvNAME);
      className = (String) prefs.readValue(tvCLASS_NAME);
      // The structure carries no class space value, so classSpace stays null for records built
      // here.
      key = (String) prefs.readValue(tvDISPATCHER_CLASS);
   }

   public TransportPrefs(String key, String name, String className, String classSpace) {
      this.key = key;
      this.name = name;
      this.className = className;
      this.classSpace = classSpace;
   }

   /**
    * Name, class name and class space name are copied from the config once, at construction; later
    * setters change only this record.
    */
   public TransportPrefs(String key, TransportConfig config) {
      this.key = key;
      this.name = config.getName();
      this.className = config.getClassName();
      this.classSpace = config.getClassSpaceName();
   }

   public String getKey() {
      return key;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getClassName() {
      return className;
   }

   public void setClassName(String className) {
      this.className = className;
   }

   public String getClassSpace() {
      return classSpace;
   }

   public void setClassSpace(String classSpace) {
      this.classSpace = classSpace;
   }

   /**
    * Writes into the structure it is given and returns that same object, so a subclass can call
    * this first and then add its own values.
    */
   public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
      prefs.writeValue(tvNAME, name);
      prefs.writeValue(tvCLASS_NAME, className);
      prefs.writeValue(tvDISPATCHER_CLASS, key);
      return prefs;
   }

   public String toString() {
      return new StringBuffer().append("TransPrefs: ").append(name).append(",").append(className).append(",").append(classSpace).toString();
   }

   /**
    * Compares name, class name and class space
    */
   public boolean equals(Object o) {
      // Key and subclass state are not compared, so two prefs that differ only in those are equal.
      // The argument's name is compared null-safely.
      if(o instanceof TransportPrefs) {
         TransportPrefs tmp = (TransportPrefs) o;
         return
            ComparsionHelper.equals(tmp.getName(), name) &&
            ComparsionHelper.equals(tmp.getClassName(), className) &&
            ComparsionHelper.equals(tmp.getClassSpace(), classSpace);
      }
      return false;
   }

   /**
    * Only the name feeds the hash, although equals also compares class name and class space.
    */
   public int hashCode() {
      return name.hashCode();
   }
}
