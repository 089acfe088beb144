/*
 * Tests Runner.main, which takes the class to run from the system property "torun", defines
 * -Dname=value arguments as system properties and passes the rest on to that class's main.
 */
package com.garnetor.build.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class RunnerTest {

   static String[] received;

   public static class Target {
      public static void main(String[] args) {
         received = args;
      }
   }

   /**
    * The properties and captured arguments are JVM-wide statics, so they are cleared after each
    * test.
    */
   @After
   public void clearProperties() {
      System.clearProperty("torun");
      System.clearProperty("x");
      received = null;
   }

   @Test
   public void definesPropertiesAndForwardsTheOtherArguments() {
      System.setProperty("torun", Target.class.getName());
      Runner.main(new String[] { "-Dx=1", "a", "-Dnovalue", "b" });
      assertEquals("1", System.getProperty("x"));
      // "-Dnovalue" has no '=', so it is passed on as an ordinary argument, not defined.
      assertArrayEquals(new String[] { "a", "-Dnovalue", "b" }, received);
   }

   @Test
   public void refusesToRunWithoutTorun() {
      try {
         Runner.main(new String[] { "a" });
         fail("ran without torun");
      }
      catch (RuntimeException e) {
         assertEquals("No main class to run specified (use 'torun' property).", e.getMessage());
      }
   }
}
