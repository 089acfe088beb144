/*
 * Gives the program one logging facade that writes either through log4j or straight to System.err,
 * chosen each time a Category is made. Two static settings drive the choice: the level, where a
 * higher number shows more (NONE 0 up to DEBUG 4), and the useLog4j flag. Both are read from
 * system properties when the class loads and can be overwritten by init or by a later
 * reinitialization. getCategory reads them on every call, so a change takes effect only through
 * later getCategory calls.
 */
package com.garnetor.debug;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

public class Category
{
    private ICategory impl;
    /**
     * Defaults to WARN, so errors and warnings show until a property or init says otherwise.
     */
    private static int level = Category.WARN;
    private static boolean useLog4j = false;

    public final static int DEBUG = 4;
    public final static int INFO = 3;
    public final static int WARN = 2;
    public final static int ERROR = 1;
    public final static int NONE = 0;

    /**
     * Reads the level from property <em>garnetor.debug.level</em> and
     * selects log4J when property <em>garnetor.debug.logger</em> is "log4j".
     */
    static
    {
        reinitialization();
    }

    public static void reinitialization()
    {
        try
        {
            String txtLevel = System.getProperty("garnetor.debug.level");

            if (txtLevel != null)
            {
                try
                {
                    // A non-numeric value is ignored and the previous level stays; numbers outside
                    // 0 to 4 are stored as given.
                    level = Integer.parseInt(txtLevel);
                }
                catch (NumberFormatException nfe)
                {
                }
            }

            String txtLogger = System.getProperty("garnetor.debug.logger");

            // This only ever switches log4j on; an absent or different value leaves useLog4j as it
            // was.
            if ((txtLogger != null) && (txtLogger.equalsIgnoreCase("log4j")))
            {
                useLog4j = true;
            }
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    private Category(ICategory impl)
    {
        this.impl = impl;
    }

    public static Category getCategory(String name)
    {
        ICategory c = null;
        if (useLog4j)
        {
            c = CategoryLog4J.getCategory(name, level);
        }
        // CategoryLog4J.getCategory returns null when log4j yields no category, and the System.err
        // writer then takes over.
        if (c == null)
        {
            c = CategoryFake.getCategory(name, level);
        }
        return new Category(c);
    }

    public static void init(int level, boolean useLog4j)
    {
        Category.level = level;
        Category.useLog4j = useLog4j;
    }

    public void assert_(boolean assertion, String msg)
    {
        impl.assert_(assertion, msg);
    }

    public void debug(Object message)
    {
        impl.debug(message);
    }

    public void debug(String message)
    {
        impl.debug(message);
    }

    public void debug(String message, Throwable t)
    {
        impl.debug(message, t);
    }

    public void error(Object message)
    {
        impl.error(message);
    }

    public void error(String message)
    {
        impl.error(message);
    }

    public void error(String message, Throwable t)
    {
        impl.error(message, t);
    }

    public final String getName()
    {
        return impl.getName();
    }

    public void info(Object message)
    {
        impl.info(message);
    }

    public void info(String message)
    {
        impl.info(message);
    }

    public void info(String message, Throwable t)
    {
        impl.info(message, t);
    }

    public boolean isDebugEnabled()
    {
        return impl.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return impl.isInfoEnabled();
    }

    public void warn(Object message)
    {
        impl.warn(message);
    }

    public void warn(String message)
    {
        impl.warn(message);
    }

    public void warn(String message, Throwable t)
    {
        impl.warn(message, t);
    }

    public void todo(String message)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new Exception().printStackTrace(pw);
        StringBuffer sBuf = sw.getBuffer();
        BufferedReader br = new BufferedReader(new StringReader(sBuf.toString()));
        String line = null;
        try
        {
            while ((line = br.readLine()) != null && line.indexOf("Category.todo") == -1) ;
            line = br.readLine();
        }
        catch (Exception e)
        {
            // do nothing
        }
        impl.error("TODO: " + message + ((line != null) ? "  " + line.trim() : ""));
    }
}
