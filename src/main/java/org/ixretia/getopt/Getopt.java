package org.ixretia.getopt;

import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Command line parser of the WASP tools, based on gnu.getopt. A long option with an optional
 * argument takes its value as --name=value or, as the tools' help shows it, as --name value
 * when the next argument is no option.
 */
public class Getopt extends gnu.getopt.Getopt {

    public Getopt(String progname, String[] argv, String optstring, LongOpt[] longOpts) {
        super(progname, argv, optstring, longOpts);
    }

    /**
     * Replaces each argument @file by the arguments written in that file, separated by white
     * space; a value holding spaces is put in double quotes.
     *
     * @return the expanded arguments, also used by this parser from now on
     * @throws IllegalArgumentException if a file can't be read
     */
    public String[] includeArgFiles() {
        List ret = new ArrayList();
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].startsWith("@") && argv[i].length() > 1) {
                try {
                    FileReader reader = new FileReader(argv[i].substring(1));
                    StreamTokenizer st = new StreamTokenizer(reader);
                    st.resetSyntax();
                    st.wordChars(0x21, 0xffff);
                    st.whitespaceChars(0, 0x20);
                    st.quoteChar('"');
                    while (st.nextToken() != StreamTokenizer.TT_EOF) {
                        ret.add(st.sval);
                    }
                    reader.close();
                } catch (IOException e) {
                    throw new IllegalArgumentException("Can't read argument file " + argv[i]
                                                       + ": " + e.getMessage());
                }
            } else {
                ret.add(argv[i]);
            }
        }
        String[] args = (String[]) ret.toArray(new String[ret.size()]);
        setArgv(args);
        return args;
    }

    public int getopt() {
        longopt_handled = false;
        int c = super.getopt();
        if (c != -1 && c != '?' && longopt_handled && optarg == null
            && long_options[longind].getHasArg() == LongOpt.OPTIONAL_ARGUMENT
            && optind < argv.length && !argv[optind].startsWith("-")) {
            optarg = argv[optind++];
        }
        return c;
    }
}
