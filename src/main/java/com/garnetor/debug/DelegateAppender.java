/*
 * Acts as a log4j appender whose real output goes to a second appender built from system
 * properties: a layout pattern, a target that is a named file or System.err, and a priority name.
 * Events passed to doAppend go straight to that inner appender, and close closes it. Constructing
 * one also changes log4j's global priority switches through initPriority.
 */
package com.garnetor.debug;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Delegate Appender for log4j use.
 */
public class DelegateAppender extends AppenderSkeleton
{

    /** Property definitions */
    public static final String LOG_TYPE = "garnetor.debug.logtype";
    public static final String LOG_FILE = "garnetor.debug.logfile";
    public static final String LOG_PRIORITY = "garnetor.debug.priority";
    public static final String LOG_PATTERN = "garnetor.debug.pattern";
    public static final String LOG_FILE_TYPE = "FILE";
    public static final String LOG_STDERR_TYPE = "STDERR";

    /**
     * Used when garnetor.debug.priority is absent or empty.
     */
    private String priority = "INFO";

    /**
     * Ordered from most to least severe; initPriority checks only the first and last entries, by
     * position.
     */
    private static String[] priorityStrings = 
    {
        "EMERG", "ALERT", "CRIT", "ERROR",   
        "WARN",  "NOTICE", "INFO", "DEBUG"  
    };

    private AppenderSkeleton appender;

    public DelegateAppender()
    {
        String temp = System.getProperty(LOG_PATTERN);
        if ((temp == null) || (temp.equalsIgnoreCase(""))) 
        {
            temp = "%-5p [%t]: %m%n";
        }
        else
        {
            // Strip leading and trailing quotes
            if (temp.startsWith("\""))
                temp = temp.substring(1);
            if (temp.endsWith("\""))
                temp = temp.substring(0, temp.length() - 1);
        }
        // If the pattern property is "%m%n" with its quotes, one quote is removed from each end,
        // leaving %m%n for the layout.
        Layout layout = new PatternLayout(temp);
        temp = System.getProperty(LOG_TYPE);
        if (LOG_FILE_TYPE.equals(temp))
        {
            temp = System.getProperty(LOG_FILE);
            if ((temp != null) && (!temp.equals("")))
            {
                // Strip leading and trailing quotes
                if (temp.startsWith("\""))
                    temp = temp.substring(1);
                if (temp.endsWith("\""))
                    temp = temp.substring(0, temp.length() - 1);

                // A file that cannot be opened falls back to System.err, so every path leaves
                // appender set.
                try {
                    appender = new FileAppender(layout, temp);
                } 
                catch (Exception ex) { // Default if we can't open file
                    appender = new FileAppender(layout, System.err);
                }
            }
            else
            {
                appender = new FileAppender(layout, System.err);
            }
        }
        else
        {
            // Any log type other than exactly "FILE", including none at all, writes to System.err.
            appender = new FileAppender(layout, System.err);
        }
        temp = System.getProperty(LOG_PRIORITY);
        if ((temp != null) && (!temp.equals("")))
        {
            priority = temp;
        }
        initPriority();
    }

    protected void append(LoggingEvent event)
    {
        appender.doAppend(event);
    }

    /**
     * Overrides AppenderSkeleton.doAppend, so this appender's own threshold and filters are not
     * consulted; the event goes to the inner appender's doAppend.
     */
    public void doAppend(LoggingEvent event)
    {
        append(event);
    }
 
    public void close()
    {
        appender.close();
    }

    public boolean requiresLayout()
    {
        return true;
    }

    /**
     * "DEBUG" enables everything and "EMERG" disables everything. Any other name is converted with
     * Priority.toPriority, its integer value is raised by 100 and converted again, and that result
     * is passed to disable after everything is enabled. These switches act on all of log4j, not
     * only on this appender.
     */
    private void initPriority()
    {
        if (priorityStrings[priorityStrings.length - 1].equals(priority))
        {
            BasicConfigurator.enableAll();
        }
        else
        if (priorityStrings[0].equals(priority))
        {
            BasicConfigurator.disableAll();
        }
        else
        {
            Priority p = Priority.toPriority(priority);
            p = Priority.toPriority(p.toInt() + 100);
            BasicConfigurator.enableAll();
            BasicConfigurator.disable(p);
        }
    }
}
