package org.ixretia.getopt;

/**
 * Long option of the WASP tools; the has-argument constants are those of gnu.getopt.
 */
public class LongOpt extends gnu.getopt.LongOpt {

    public LongOpt(String name, int hasArg, StringBuffer flag, int val) {
        super(name, hasArg, flag, val);
    }
}
