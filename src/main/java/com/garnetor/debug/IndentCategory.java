/*
 * Wraps a Category so each thread has its own nesting depth in a ThreadLocal: enter logs at the
 * current depth and then deepens it, leave makes it shallower again, and debug and error prefix
 * two spaces per level.
 */
package com.garnetor.debug;

/**
 * Debug output of nested steps: each enter indents the following messages of the thread by two
 * spaces more, until the matching leave.
 */
public class IndentCategory
{
    private Category cat;
    /**
     * Holds an Integer per thread; a thread that never entered reads as depth 0.
     */
    private ThreadLocal depth = new ThreadLocal();

    public IndentCategory(Category cat)
    {
        this.cat = cat;
    }

    public boolean isDebugEnabled()
    {
        return cat.isDebugEnabled();
    }

    public void enter(String message)
    {
        debug(message);
        depth.set(new Integer(depth() + 1));
    }

    public void leave()
    {
        // Clamped at 0, so an unmatched leave can't make later indents negative.
        depth.set(new Integer(Math.max(0, depth() - 1)));
    }

    public void debug(String message)
    {
        if (cat.isDebugEnabled())
        {
            cat.debug(indent() + message);
        }
    }

    /**
     * Logged whether or not debug is enabled.
     */
    public void error(String message, Throwable t)
    {
        cat.error(indent() + message, t);
    }

    private int depth()
    {
        Integer d = (Integer) depth.get();
        return d == null ? 0 : d.intValue();
    }

    private String indent()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = depth(); i > 0; i--)
        {
            sb.append("  ");
        }
        return sb.toString();
    }
}
