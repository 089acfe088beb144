/*
 * Writes log lines straight to System.err as "LEVEL: name - message", printing each only when the
 * level captured at creation is at least the message's rank. With level WARN (2), error (1) and
 * warn (2) print, while info (3) and debug (4) stay silent. The Throwable overloads print the
 * line, then the exception's message and its stack trace.
 */
package com.garnetor.debug;

class CategoryFake implements ICategory
{
    private String name;
    private int level;

    private CategoryFake(String name, int level)
    {
        this.name = name;
        this.level = level;
    }

    public static ICategory getCategory(String name, int level)
    {
        return new CategoryFake(name, level);
    }

    /**
     * Assertions are not checked here; the call has no effect.
     */
    public void assert_(boolean assertion, String msg)
    {
    }

    public void debug(Object message)
    {
        // toString runs before the level check, so a null message throws NullPointerException even
        // when debug output is off.
        debug(message.toString());
    }

    public void debug(String message)
    {
        if (level >= Category.DEBUG)
            System.err.println("DEBUG: " + name + " - " + message);
    }

    public void debug(String message, Throwable t)
    {
        if (level >= Category.DEBUG)
        {
            debug(message);
            printThrowable(t);
        }
    }

    public void error(Object message)
    {
        error(message.toString());
    }

    public void error(String message)
    {
        // Even ERROR needs a level of 1 or more, so NONE (0) silences all output.
        if (level >= Category.ERROR)
            System.err.println("ERROR: " + name + " - " + message);
    }

    public void error(String message, Throwable t)
    {
        if (level >= Category.ERROR)
        {
            error(message);
            printThrowable(t);
        }
    }

    public final String getName()
    {
        return name;
    }

    public void info(Object message)
    {
        info(message.toString());
    }

    public void info(String message)
    {
        if (level >= Category.INFO)
            System.err.println("INFO: " + name + " - " + message);
    }

    public void info(String message, Throwable t)
    {
        if (level >= Category.INFO)
        {
            info(message);
            printThrowable(t);
        }
    }

    public boolean isDebugEnabled()
    {
        return level >= Category.DEBUG;
    }

    public boolean isInfoEnabled()
    {
        return level >= Category.INFO;
    }

    public void warn(Object message)
    {
        warn(message.toString());
    }

    public void warn(String message)
    {
        if (level >= Category.WARN)
            System.err.println("WARNING: " + name + " - " + message);
    }

    public void warn(String message, Throwable t)
    {
        if (level >= Category.WARN)
        {
            warn(message);
            printThrowable(t);
        }
    }

    /**
     * Prints " EXCEPTION: " followed by the throwable's message, or "no message" when it has none,
     * then its stack trace, all on System.err.
     */
    private void printThrowable(Throwable t)
    {
        System.err.print(" EXCEPTION: ");
        String m = t.getMessage();
        if (m == null)
        {
            System.err.println("no message");
        }
        else
        {
            System.err.println(m);
        }
        t.printStackTrace();
    }
}
