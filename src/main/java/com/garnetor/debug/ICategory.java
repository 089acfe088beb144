/*
 * Lists the logging operations Category forwards to, implemented by CategoryFake for System.err
 * and by CategoryLog4J for log4j. The Object overloads accept any message, and the Throwable
 * overloads add an exception.
 */
package com.garnetor.debug;

public interface ICategory
{
    void assert_(boolean assertion, String msg);

    void debug(Object message);

    void debug(String message);

    void debug(String message, Throwable t);

    void error(Object message);

    void error(String message);

    void error(String message, Throwable t);

    String getName();

    void info(Object message);

    void info(String message);

    void info(String message, Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void warn(Object message);

    void warn(String message);

    void warn(String message, Throwable t);
}
