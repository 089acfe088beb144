package org.ixretia.getopt.manager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;

/**
 * Parses a command line and calls, for each option found, the handler method named for it on a
 * target object: handler(String argument) for options, errorHandler(int optopt, int code) for
 * unknown options or missing arguments.
 */
public class GetoptManager {

    private String progname;
    private String[] args;
    private Object target;
    private String errorHandler;
    private StringBuffer shortOpts = new StringBuffer();
    private List longOpts = new ArrayList();
    private Map handlers = new HashMap();

    private static final int[] HAS_ARG = {
        LongOpt.NO_ARGUMENT, LongOpt.OPTIONAL_ARGUMENT, LongOpt.REQUIRED_ARGUMENT
    };

    public GetoptManager(String progname, String[] args, Object target, String errorHandler) {
        this.progname = progname;
        this.args = args;
        this.target = target;
        this.errorHandler = errorHandler;
    }

    /**
     * @param hasArg 0 no argument, 1 an optional one, 2 a required one
     */
    public void addOption(String name, int hasArg, String handler) {
        int val = 0x10000 + longOpts.size();
        longOpts.add(new LongOpt(name, HAS_ARG[hasArg], null, val));
        handlers.put(new Integer(val), handler);
    }

    /**
     * @param hasArg 0 no argument, 1 an optional one (written -cvalue), 2 a required one
     */
    public void addOption(char c, int hasArg, String handler) {
        shortOpts.append(c).append(hasArg == 0 ? "" : hasArg == 1 ? "::" : ":");
        handlers.put(new Integer(c), handler);
    }

    /**
     * Calls the handlers in the order of the options.
     *
     * @return the arguments that are no options
     */
    public String[] process() {
        LongOpt[] lo = (LongOpt[]) longOpts.toArray(new LongOpt[longOpts.size()]);
        Getopt g = new Getopt(progname, args, shortOpts.toString(), lo);
        String[] argv = g.includeArgFiles();
        int c;
        while ((c = g.getopt()) != -1) {
            String handler = (String) handlers.get(new Integer(c));
            if (handler == null) {
                invoke(errorHandler, new Class[] {Integer.TYPE, Integer.TYPE},
                       new Object[] {new Integer(g.getOptopt()), new Integer(c)});
            } else {
                invoke(handler, new Class[] {String.class}, new Object[] {g.getOptarg()});
            }
        }
        String[] rest = new String[argv.length - g.getOptind()];
        System.arraycopy(argv, g.getOptind(), rest, 0, rest.length);
        return rest;
    }

    private void invoke(String name, Class[] types, Object[] values) {
        try {
            target.getClass().getMethod(name, types).invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
