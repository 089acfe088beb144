/*
 * Adapts log4j categories to ICategory and also exposes much of the log4j Category API, with each
 * method delegating to the wrapped impl. A static block configures log4j once per class load: from
 * a properties file if one exists, otherwise to System.err. It records in initialized whether
 * getCategory may still adjust the global priorities. Category picks this class when useLog4j is
 * set and passes its numeric level to getCategory.
 */
package com.garnetor.debug;

import java.io.File;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Shallow wrapper around Apache's org.apache.log4J library.
 *
 */
public class CategoryLog4J implements ICategory
{
    private org.apache.log4j.Category impl;
    /**
     * Stays true when a configuration file was found or when output was turned off with "none";
     * getCategory then leaves log4j's priorities alone.
     */
    private static boolean initialized = true;
    public static String defaultPath = null;
    public static String defaultFile = ".debugoptionsjava";

    // Checking log4J configuration presence
    static
    {
        String fn = null;
        try
        {
            // The default is .debugoptionsjava in the user's home directory; the debug.config
            // property replaces it.
            defaultPath = System.getProperty("user.home", "") +
                System.getProperty("file.separator") + defaultFile;
            fn = System.getProperty("debug.config", defaultPath);
        }
        catch (Exception e)
        {
            // ignore
        }
        // If reading the properties failed, fn is null and the else branch runs, which leaves
        // initialized false.
        if (fn != null && new File(fn).exists())
        {
            PropertyConfigurator.configure(fn);
        }
        else
        {
            // %c{2} keeps the last two parts of the category name. For example,
            // "com.garnetor.wasp.Foo" logging a warning prints "WARN: wasp.Foo - text".
            Layout layout = new PatternLayout("%p: %c{2} - %m\n");
            Appender appender = new FileAppender(layout, System.err);
            BasicConfigurator.configure(appender);
            // The value "none" for debug.config turns every priority off and keeps initialized
            // true, so no later getCategory re-enables output.
            if ("none".equals(fn))
            {
                BasicConfigurator.disableAll();
            }
            else
            {
                // Without a file, debug output starts off, and each getCategory call maps
                // Category's level onto log4j.
                initialized = false;
                BasicConfigurator.disableDebug();
            }
        }
    }

    private CategoryLog4J(org.apache.log4j.Category impl)
    {
        this.impl = impl;
    }

    public static ICategory getCategory(String name, int level)
    {
        if (!initialized)
        {
            // These switches are hierarchy-wide, so the level from the most recent getCategory
            // governs every log4j category. disable(p) turns off p and all lower priorities; for
            // example, ERROR disables WARN and below, leaving ERROR and FATAL. Values outside 0 to
            // 4 match no case and keep the current setting.
            switch (level)
            {
            case Category.NONE:
                BasicConfigurator.disableAll();
                break;
            case Category.ERROR:
                BasicConfigurator.disable(Priority.WARN);
                break;
            case Category.WARN:
                BasicConfigurator.disableInfo();
                break;
            case Category.INFO:
                BasicConfigurator.disableDebug();
                break;
            case Category.DEBUG:
                BasicConfigurator.enableAll();
                break;
            }
        }
        // log4j returns the same Category for a repeated name, so several wrappers can share one.
        org.apache.log4j.Category c = org.apache.log4j.Category.getInstance(name);
        if (c != null)
        {
            return new CategoryLog4J(c);
        }
        // Category.getCategory falls back to the System.err writer when this returns null.
        return null;
    }

    /**
     * Synchronizes on this wrapper, not on the log4j category, so other wrappers of the same name
     * are not locked.
     */
    public synchronized void addAppender(Appender newAppender)
    {
        impl.addAppender(newAppender);
    }

    public void assert_(boolean assertion, String msg)
    {
        // log4j 1.1's Category.assert has a name Java no longer compiles; it logs msg as an error.
        if (!assertion) impl.error(msg);
    }

    public void callAppenders(LoggingEvent event)
    {
        impl.callAppenders(event);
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

    public Enumeration getAllAppenders()
    {
        return impl.getAllAppenders();
    }

    public Appender getAppender(String name)
    {
        return impl.getAppender(name);
    }

    /**
     * Returns the priority in effect: this category's own, or the nearest ancestor's when none is
     * set.
     */
    public Priority getChainedPriority()
    {
        return impl.getChainedPriority();
    }

    public static Enumeration getCurrentCategories()
    {
        return org.apache.log4j.Category.getCurrentCategories();
    }

    public final String getName()
    {
        return impl.getName();
    }

    public final Priority getPriority()
    {
        return impl.getPriority();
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

    public boolean isEnabledFor(Priority priority)
    {
        return impl.isEnabledFor(priority);
    }

    public boolean isInfoEnabled()
    {
        return impl.isInfoEnabled();
    }

    /**
     * Looks the key up in the resource bundle given to setResourceBundle and logs the resulting
     * text at that priority.
     */
    public void l7dlog(Priority priority, String key, Throwable t)
    {
        impl.l7dlog(priority, key, t);
    }

    public void l7dlog(Priority priority, String key, Object[] params, Throwable t)
    {
        impl.l7dlog(priority, key, params, t);
    }

    public void log(Priority priority, String message, Throwable t)
    {
        impl.log(priority, message, t);
    }

    public void log(Priority priority, String message)
    {
        impl.log(priority, message);
    }

    /**
     * callerFQCN names the class that log4j treats as the logging caller when it computes location
     * details.
     */
    public void log(String callerFQCN, Priority priority, String message, Throwable t)
    {
        impl.log(callerFQCN, priority, message, t);
    }

    public synchronized void removeAppender(Appender appender)
    {
        impl.removeAppender(appender);
    }

    public synchronized void removeAppender(String name)
    {
        impl.removeAppender(name);
    }

    public synchronized void removeAllAppenders()
    {
        impl.removeAllAppenders();
    }

    /**
     * With additivity off, events no longer reach the appenders of parent categories.
     */
    public void setAdditivity(boolean additive)
    {
        impl.setAdditivity(additive);
    }

    public void setPriority(Priority priority)
    {
        impl.setPriority(priority);
    }

    public void setResourceBundle(ResourceBundle bundle)
    {
        impl.setResourceBundle(bundle);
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
}
