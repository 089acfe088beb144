/*
 * Starts another program's main method in the same JVM, using a class named by the "torun" system
 * property. Command-line arguments of the form -Dkey=value are first made into system properties
 * and the rest are kept for the target. Next, a security provider named by
 * "wasp.security.provider" may be installed, Category is reinitialized, and main is then found and
 * invoked by reflection. Category reinitialization comes after the command-line properties are
 * set, so it runs with them already in place.
 */
package com.garnetor.build.ant;

import com.garnetor.debug.Category;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.Vector;

/**
 * Main class for jar execution.
 * The class allows overwrite default Category initialization with createnew category reinitialization.
 */
public class Runner {

   /**
    * The main run method. The program makes the new category reinitialization to avoid
    * the category initialization in classes used before command line properties add.
    *
    * @param argv the provided command line arguments.
    */
   public static void main(String[] argv) {
      // Extract class to run
      String mainClass = System.getProperty("torun");
      // With no target class there is nothing to launch, so the message is printed and also thrown
      // out of main.
      if (mainClass == null) {
         String message = "No main class to run specified (use 'torun' property).";
         System.err.println(message);
         throw new RuntimeException(message);
      }

      Vector naVect = new Vector();

      // extract all properties
      for (int i = 0; i < argv.length; i++) {
         String arg = argv[i];
         // For example, "-Dfoo=bar" sets property foo to "bar". "-Dfoo" (no '=') and "-D=bar" (pos
         // is 0) are not treated as properties and pass through unchanged, like every other
         // argument, in their original order.
         if (arg.startsWith("-D")) {
            String key = arg.substring(2, arg.length());
            String value = null;
            int pos = key.indexOf("=");
            if (pos > 0) {
               value = key.substring(pos + 1);
               key = key.substring(0, pos);
               System.setProperty(key, value);
            }
            else {
               naVect.add(arg);
            }
         }
         else {
            naVect.add(arg);
         }
      }

      // extract rest of arguments
      String[] newargv = new String[naVect.size()];
      // Copying into a String[] makes newargv's class match the main(String[]) signature used by
      // getMethod below.
      for (int i = 0; i < naVect.size(); i++) {
         newargv[i] = (String)naVect.get(i);
      }

      // ====================
      // Init Security Provider
      // ====================

      String securityProvider = System.getProperty("wasp.security.provider");
      if (securityProvider != null) {
         try {
            Class clazz = Class.forName(securityProvider);
            Provider provider = (Provider) clazz.newInstance();
            // Position 1 makes this provider the most preferred one. A failure to load or create
            // it is only printed, and the launch goes on.
            Security.insertProviderAt(provider, 1);
         }
         catch (ClassNotFoundException cnote) {
            System.err.println("Could not load security provider " + securityProvider);
         }
         catch (Exception e) {
            System.err.println("Could not instanciate security provider " + securityProvider);
         }
      }

      Category.reinitialization();

      Method mainMethod = null;
      try {
         Class clazz = Class.forName(mainClass);
         // Looks up a public method main(String[]) on the target class.
         mainMethod = clazz.getMethod("main", new Class[] { newargv.getClass() });
      }
      catch (ClassNotFoundException e) {
         String message = "Cannot find class: " + e.getMessage();
         System.err.println(message);
         throw new RuntimeException(message);
      }
      catch (NoSuchMethodException e) {
         String message = "No main method: " + e.getMessage();
         System.err.println(message);
         throw new RuntimeException(message);
      }

      try {
         // The receiver is null because main is static, and newargv is wrapped in an Object[] so
         // it is passed as the single String[] argument rather than spread out.
         mainMethod.invoke(null, new Object[] { newargv });
      }
      catch (IllegalAccessException e) {
         String message = "Cannot invoke main method: " + e.getMessage();
         System.err.println(message);
         e.printStackTrace();
         throw new RuntimeException(message);
      }
      catch (InvocationTargetException e) {
         // Unwraps the exception thrown by the target's main, prints its message and stack trace,
         // and rethrows it as a RuntimeException.
         Throwable ee = e.getTargetException();
         String message = "Exception: " + ee.getMessage();
         System.err.println(message);
         ee.printStackTrace();
         throw new RuntimeException(message);
      }
   }

}
